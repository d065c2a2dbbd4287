/*
 * Base for views that show one restaurant. It inflates a subclass's layout into itself and fills
 * the shared name, distance, service icon and action text views from a RestaurantDB. Subclasses
 * supply those views and decide how the menu button appears.
 */
package com.brivolio.avellino.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.brivolio.avellino.ResourceManager
import com.brivolio.avellino.restaurant.RestaurantDB
import java.util.Locale

abstract class BaseRestaurantView(context: Context, layoutRes: Int) : FrameLayout(context) {

    abstract val seeMenuTextView: TextView
    abstract val tableReservationTextView: TextView
    abstract val nameTextView: TextView
    abstract val distanceTextView: TextView
    abstract val pickupImageView: ImageView
    abstract val deliveryImageView: ImageView
    abstract val reservationImageView: ImageView
    abstract val preserveImageView: ImageView
    private var mRestaurant: RestaurantDB? = null
    private val mResourceManager = ResourceManager(context)

    init {
        // Only inflate here: a subclass's overriding view properties are not yet initialized while
        // this base constructor runs.
        LayoutInflater.from(context).inflate(layoutRes, this, true)
    }

    abstract fun showMenuButton()

    abstract fun hideMenuButton()

    /**
     * Throws when id is absent from the inflated layout.
     */
    fun restaurantFindViewById(id: Int): View = findViewById(id)!!

    fun getRestaurant() = mRestaurant

    fun getHasTableReservation() = mRestaurant?.hasTableReservation == true

    /**
     * False while no restaurant is bound.
     */
    fun getHasPickupOrDelivery() = mRestaurant.let { it != null && (it.hasPickup || it.hasDelivery) }

    fun getResourceManager() = mResourceManager

    open fun setRestaurantData(restaurantDB: RestaurantDB) {
        // Stored first so that the two getters used below see the new restaurant.
        mRestaurant = restaurantDB
        nameTextView.text = restaurantDB.name
        // Locale.US keeps the decimal point fixed: 1.5 becomes 1.5 km and 3.0 becomes 3.0 km.
        distanceTextView.text = String.format(Locale.US, "%.1f km", restaurantDB.distance)
        pickupImageView.visibility = visibleIf(restaurantDB.hasPickup)
        deliveryImageView.visibility = visibleIf(restaurantDB.hasDelivery)
        reservationImageView.visibility = visibleIf(restaurantDB.hasTableReservation)
        preserveImageView.visibility = visibleIf(restaurantDB.hasOrderLater)
        seeMenuTextView.visibility = visibleIf(getHasPickupOrDelivery())
        tableReservationTextView.visibility = visibleIf(getHasTableReservation())
    }

    private fun visibleIf(shown: Boolean) = if (shown) View.VISIBLE else View.GONE
}
