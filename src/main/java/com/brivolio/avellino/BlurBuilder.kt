/*
 * Captures a view into a bitmap and softens a bitmap with a plain box blur that is computed pixel
 * by pixel on the CPU.
 */
package com.brivolio.avellino

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object BlurBuilder {
    private const val RADIUS = 4

    fun getScreenshot(view: View): Bitmap? {
        // createBitmap rejects a zero width or height, so a view that is not yet laid out yields
        // null.
        if (view.width == 0 || view.height == 0) return null
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    fun blur(context: Context, image: Bitmap): Bitmap {
        val w = image.width
        val h = image.height
        val pixels = IntArray(w * h).also { image.getPixels(it, 0, w, 0, 0, w, h) }
        val blurred = IntArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val sum = IntArray(4)
            var count = 0
            // The window is clipped at the edges. Corner (0,0) averages 5 × 5 = 25 pixels and an
            // interior pixel averages 81, so count holds the right divisor.
            for (j in maxOf(0, y - RADIUS)..minOf(h - 1, y + RADIUS)) for (i in maxOf(0, x - RADIUS)..minOf(w - 1, x + RADIUS)) {
                val p = pixels[j * w + i]
                // k = 0..3 reads alpha, red, green and blue by shifting 24, 16, 8 and 0 bits. Each
                // average truncates.
                for (k in 0..3) sum[k] += p ushr (24 - 8 * k) and 0xff
                count++
            }
            blurred[y * w + x] = (0..3).fold(0) { argb, k -> argb or (sum[k] / count shl (24 - 8 * k)) }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(blurred, 0, w, 0, 0, w, h) }
    }
}
