/*
 * Pairs an event kind with the delegate that fireEvent calls for it.
 */
package com.brivolio.avellino.events

import com.brivolio.avellino.MyDelegate

class MyEvent(val event: Event, val delegate: MyDelegate)
