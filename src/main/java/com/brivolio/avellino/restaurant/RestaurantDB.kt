/*
 * A snapshot of one restaurant row, read by column name from a cursor's current row. The pictures
 * JSON is unpacked into a map on request.
 */
package com.brivolio.avellino.restaurant

import android.content.Context
import android.database.Cursor
import org.json.JSONObject

class RestaurantDB(c: Cursor) {
    /**
     * getColumnIndexOrThrow makes construction fail when the query lacks any of these columns.
     */
    val id = c.getLong(c.getColumnIndexOrThrow("id"))
    val uid: String? = c.text("uid")
    val name: String? = c.text("name")
    val cuisines: String? = c.text("cuisines")
    val cdn: String? = c.text("cdn")
    private val pictures: String? = c.text("pictures")
    val distance = c.getDouble(c.getColumnIndexOrThrow("distance"))
    private val status: String? = c.text("status")
    val hasDelivery = c.flag("has_delivery")
    val hasPickup = c.flag("has_pickup")
    val hasTableReservation = c.flag("has_table_reservation")
    val hasOrderLater = c.flag("has_order_later")

    fun isInReview() = status == "review"

    fun getPicturesUrlHash(context: Context): HashMap<String, Any> {
        val hash = HashMap<String, Any>()
        // Copies the top-level keys of pictures, for example native_teaser to teaser1.png. Null
        // gives an empty map, and malformed JSON throws.
        if (pictures != null) JSONObject(pictures).let { json -> json.keys().forEach { hash[it] = json.get(it) } }
        return hash
    }
}

private fun Cursor.text(column: String) = getString(getColumnIndexOrThrow(column))
/**
 * Only exactly 1 counts as true.
 */
private fun Cursor.flag(column: String) = getInt(getColumnIndexOrThrow(column)) == 1
