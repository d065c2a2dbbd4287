/*
 * The event kinds that EventMng matches against each registered MyEvent.
 */
package com.brivolio.avellino.events

enum class Event { NAVIGATE_TO_RESTAURANT_VIEW, RESTAURANT_SELECTED }
