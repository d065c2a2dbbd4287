/*
 * Starts RestaurantListActivity in Robolectric as a manual run. It optionally seeds the database
 * from an SQL file, lets pending work settle, prints each row's name and status badge, and saves a
 * screenshot of the window.
 */
package com.brivolio.avellino

import android.graphics.Bitmap
import android.os.Looper
import android.widget.TextView
import com.brivolio.avellino.page.RestaurantListActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Starts the app in Robolectric: mvn test -Dtest=StartApp -Dseed=restaurants.sql
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val db = ClientLocalDatabaseMng.getInstance(RuntimeEnvironment.getApplication(), true).writableDatabase
        // Runs one SQL statement per non-blank line of the seed file. Without the seed property
        // nothing is inserted.
        System.getProperty("seed")?.let { seed -> File(seed).forEachLine { if (it.isNotBlank()) db.execSQL(it) } }
        val screen = Robolectric.buildActivity<RestaurantListActivity>(RestaurantListActivity::class.java).setup().get().window.decorView
        // About 1 s of 50 ms sleeps with main-looper idles: a fixed wait rather than a condition.
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        for (item in itemViews(screen)) println("${item.nameTextView.text}: ${(item.restaurantFindViewById(R.id.text_view_restaurant_offline) as TextView).text}")
        // getScreenshot returns null for a window with no size, and !! turns that into a failure.
        File("target/screen.png").outputStream().use { BlurBuilder.getScreenshot(screen)!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
