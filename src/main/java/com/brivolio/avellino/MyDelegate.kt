/*
 * A callback with untyped positional arguments; each receiver casts every argument by its
 * position.
 */
package com.brivolio.avellino

abstract class MyDelegate {
    abstract fun execute(vararg param: Any?)
}
