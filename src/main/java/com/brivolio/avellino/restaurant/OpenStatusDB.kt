/*
 * A service that is offered and currently open makes the restaurant open.
 */
package com.brivolio.avellino.restaurant

class OpenStatusDB(private val deliveryOpen: Boolean, private val pickupOpen: Boolean) {
    fun isOpen(hasDelivery: Boolean, hasPickup: Boolean) = hasDelivery && deliveryOpen || hasPickup && pickupOpen
}
