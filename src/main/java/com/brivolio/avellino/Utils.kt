/*
 * Reads the is_wla boolean resource for the current configuration.
 */
package com.brivolio.avellino

import android.content.Context

object Utils {
    fun isWLA(context: Context) = context.resources.getBoolean(R.bool.is_wla)
}
