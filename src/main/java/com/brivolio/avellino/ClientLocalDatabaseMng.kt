/*
 * Stores restaurants, their open status and client key-value settings in a local SQLite file
 * behind one shared helper. The selected and favourite restaurants are each a uid saved under a
 * fixed key in client and joined back to restaurant. Each result row becomes a RestaurantDB.
 */
package com.brivolio.avellino

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.brivolio.avellino.restaurant.OpenStatusDB
import com.brivolio.avellino.restaurant.RestaurantDB

class ClientLocalDatabaseMng private constructor(context: Context) : SQLiteOpenHelper(context, "client.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE restaurant (id INTEGER PRIMARY KEY, uid TEXT, name TEXT, cuisines TEXT, cdn TEXT, pictures TEXT, distance REAL, status TEXT, has_delivery INTEGER, has_pickup INTEGER, has_table_reservation INTEGER, has_order_later INTEGER)")
        db.execSQL("CREATE TABLE open_status (restaurant_id INTEGER PRIMARY KEY, delivery_open INTEGER, pickup_open INTEGER)")
        db.execSQL("CREATE TABLE client (key TEXT PRIMARY KEY, value TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun setSelectedRestaurant(restaurant: RestaurantDB) {
        val values = ContentValues().apply { put("key", SELECTED); put("value", restaurant.uid) }
        // key is the primary key, so replace keeps one row per key and each new selection
        // overwrites the last one.
        writableDatabase.insertWithOnConflict("client", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getSelectedRestaurant() = clientRestaurant(SELECTED)

    fun getFavoriteRestaurant() = clientRestaurant(FAVORITE)

    fun getRestaurants() = restaurants("SELECT * FROM restaurant ORDER BY id")

    /**
     * Returns null when the restaurant has no open_status row. A flag counts as open only when it
     * is exactly 1.
     */
    fun getOpenStatus(restaurantId: Long): OpenStatusDB? =
        readableDatabase.rawQuery("SELECT delivery_open, pickup_open FROM open_status WHERE restaurant_id = ?", arrayOf(restaurantId.toString()))
            .use { c -> if (c.moveToFirst()) OpenStatusDB(c.getInt(0) == 1, c.getInt(1) == 1) else null }

    private fun clientRestaurant(key: String) =
        restaurants("SELECT r.* FROM restaurant r JOIN client c ON c.value = r.uid WHERE c.key = ?", key).firstOrNull()

    private fun restaurants(sql: String, vararg args: String) =
        readableDatabase.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) RestaurantDB(c) else null }.toList() }

    companion object {
        const val SELECTED = "selected_restaurant"
        const val FAVORITE = "favorite_restaurant"
        private var instance: ClientLocalDatabaseMng? = null

        @Synchronized
        fun getInstance(context: Context, fresh: Boolean): ClientLocalDatabaseMng {
            // fresh replaces the shared helper with a new one on the same file. Using the
            // application context keeps the helper from holding on to an activity.
            if (fresh || instance == null) instance = ClientLocalDatabaseMng(context.applicationContext)
            return instance!!
        }
    }
}
