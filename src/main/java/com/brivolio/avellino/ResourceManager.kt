/*
 * Wraps a context so string resources can be looked up by id.
 */
package com.brivolio.avellino

import android.content.Context

class ResourceManager(private val context: Context) {
    fun getString(resId: Int, key: String): String = context.getString(resId)
}
