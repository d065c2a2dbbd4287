/*
 * Shows every stored restaurant, in id order, as a tappable row in a scrolling vertical list. A
 * tap marks that row and dims the rest. goToNextScreen reads the stored selection and announces
 * navigation through EventMng.
 */
package com.brivolio.avellino.page

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import com.brivolio.avellino.ClientLocalDatabaseMng
import com.brivolio.avellino.events.Event
import com.brivolio.avellino.events.EventMng
import com.brivolio.avellino.views.RestaurantItemView

class RestaurantListActivity : Activity() {

    /**
     * Rows are kept in list order so that select can restyle every row.
     */
    private val items = ArrayList<RestaurantItemView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (restaurant in ClientLocalDatabaseMng.getInstance(this, false).getRestaurants()) {
            val item = RestaurantItemView(this)
            item.setRestaurantData(restaurant)
            item.setOnClickListener { select(item) }
            items.add(item)
            list.addView(item)
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    /**
     * The tapped row shows its menu button with no overlay. Every other row hides its menu button
     * under a half-opaque overlay.
     */
    private fun select(selected: RestaurantItemView) {
        for (item in items) {
            if (item == selected) {
                item.showMenuButton()
                item.setOverlayAlpha(0f)
            } else {
                item.hideMenuButton()
                item.setOverlayAlpha(0.5f)
            }
        }
    }

    fun goToNextScreen(isTableReservation: Boolean) {
        // This is null when no selection is stored. Delegates receive it at position 0 and
        // isTableReservation at position 1.
        val restaurant = ClientLocalDatabaseMng.getInstance(this, false).getSelectedRestaurant()
        EventMng.getInstance().fireEvent(Event.NAVIGATE_TO_RESTAURANT_VIEW, restaurant, isTableReservation)
    }
}
