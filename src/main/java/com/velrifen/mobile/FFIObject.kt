package com.velrifen.mobile

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Base of every object that wraps a Rust pointer. The call counter starts at one for the object
 * itself; each call adds one while it runs, and whoever brings it to zero frees the Rust object.
 */
abstract class FFIObject(protected val pointer: Pointer) {

    private val wasDestroyed = AtomicBoolean(false)

    protected val callCounter = AtomicLong(1)

    protected abstract fun freeRustArcPtr()

    /**
     * Drops the object's own reference; the Rust object is freed now, or when the last running
     * call ends.
     */
    open fun destroy() {
        if (wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                freeRustArcPtr()
            }
        }
    }

    /**
     * Holds a call reference while block runs, so the Rust object is not freed under it.
     */
    internal fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        while (true) {
            val count = callCounter.get()
            if (count == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            if (count == Long.MAX_VALUE) {
                break
            }
            if (callCounter.compareAndSet(count, count + 1L)) {
                try {
                    return block(pointer)
                } finally {
                    if (callCounter.decrementAndGet() == 0L) {
                        freeRustArcPtr()
                    }
                }
            }
        }
        throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
    }
}
