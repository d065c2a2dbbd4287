/*
 * A process-wide registry that calls every delegate registered for an event kind, synchronously
 * and in registration order.
 */
package com.brivolio.avellino.events

import java.util.concurrent.CopyOnWriteArrayList

class EventMng private constructor() {
    /**
     * Copy-on-write lets a delegate add or remove registrations while fireEvent iterates over its
     * snapshot. MyEvent keeps instance equality.
     */
    private val events = CopyOnWriteArrayList<MyEvent>()

    fun addEvent(myEvent: MyEvent) {
        events.addIfAbsent(myEvent)
    }

    fun removeEvent(myEvent: MyEvent) {
        events.remove(myEvent)
    }

    fun fireEvent(event: Event, vararg params: Any?) {
        for (myEvent in events) if (myEvent.event == event) myEvent.delegate.execute(*params)
    }

    companion object {
        private val instance = EventMng()
        fun getInstance() = instance
    }
}
