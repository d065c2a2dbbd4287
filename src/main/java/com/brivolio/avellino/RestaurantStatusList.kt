/*
 * A lazy singleton that reads a restaurant's open status from the shared database helper and
 * returns null when no row exists.
 */
package com.brivolio.avellino

import android.content.Context
import com.brivolio.avellino.restaurant.OpenStatusDB

class RestaurantStatusList private constructor(private val context: Context) {
    /**
     * Uses whichever helper getInstance last created.
     */
    fun getRestaurantStatus(id: Long): OpenStatusDB? = ClientLocalDatabaseMng.getInstance(context, false).getOpenStatus(id)

    companion object {
        private var instance: RestaurantStatusList? = null

        @Synchronized
        fun getInstance(context: Context) = instance ?: RestaurantStatusList(context.applicationContext).also { instance = it }
    }
}
