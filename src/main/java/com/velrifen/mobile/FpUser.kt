/*
 * Wraps a native user object that is created with no arguments and changed through stableRollout
 * and with. Both methods take a call reference by raising callCounter with compareAndSet and run
 * the native call with a RustCallStatus. A failed status becomes an exception. Each method then
 * drops the reference in finally and calls freeRustArcPtr if the count reaches zero. A count of
 * zero refuses calls, and Long.MAX_VALUE stops the counter from wrapping.
 */
package com.velrifen.mobile

import com.sun.jna.Pointer

class FpUser(pointer: Pointer) : FFIObject(pointer), FpUserInterface {

    constructor(
    ) : this(kotlin.run {
        val handler = NullCallStatusErrorHandler
        val status = RustCallStatus()
        // With no arguments, only the status out-parameter is passed. The returned pointer becomes
        // this object's pointer once the status shows success.
        val newPointer = _UniFFILib.INSTANCE.velrifen_1876_FPUser_new(status)
        if (!status.isSuccess()) {
            if (status.isError()) {
                throw handler.lift(status.error_buf)
            }
            if (!status.isPanic()) {
                throw InternalException("Unknown rust call status: ${status.code}")
            }
            if (status.error_buf.len > 0) {
                throw InternalException(FfiConverterString.lift(status.error_buf))
            }
            throw InternalException("Rust panic")
        }
        newPointer
    })

    protected override fun freeRustArcPtr() {
        val handler = NullCallStatusErrorHandler
        val status = RustCallStatus()
        // Releasing uses the same status ladder as the calls, so a failed free also surfaces as an
        // exception rather than being ignored.
        _UniFFILib.INSTANCE.ffi_velrifen_1876_FPUser_object_free(this.pointer, status)
        if (status.isSuccess()) {
            return
        }
        if (status.isError()) {
            throw handler.lift(status.error_buf)
        }
        if (!status.isPanic()) {
            throw InternalException("Unknown rust call status: ${status.code}")
        }
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        }
        throw InternalException("Rust panic")
    }

    
/**
 * Returns nothing, so success is signalled only by not throwing. Any error, unknown code or panic
 * from the native call raises an exception after the call reference is released.
 */
@Throws(InternalException::class)override fun `stableRollout`(`key`: kotlin.String) {
    // Hold a call reference so the Rust object is not freed while the call runs
    while (true) {
        val count = callCounter.get()
        if (count == 0L) {
            throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
        }
        if (count == Long.MAX_VALUE) {
            break
        }
        // If another thread changed callCounter between get and compareAndSet, this fails and the
        // loop rereads; for example, a read of 3 that is now 4 retries with 4.
        if (callCounter.compareAndSet(count, count + 1L)) {
            try {
                val handler = NullCallStatusErrorHandler
                val status = RustCallStatus()
                _UniFFILib.INSTANCE.velrifen_1876_FPUser_stable_rollout(pointer, FfiConverterString.lower(`key`), status)
                if (!status.isSuccess()) {
                    if (status.isError()) {
                        throw handler.lift(status.error_buf)
                    }
                    if (!status.isPanic()) {
                        throw InternalException("Unknown rust call status: ${status.code}")
                    }
                    if (status.error_buf.len > 0) {
                        throw InternalException(FfiConverterString.lift(status.error_buf))
                    }
                    throw InternalException("Rust panic")
                }
            } finally {
                if (callCounter.decrementAndGet() == 0L) {
                    freeRustArcPtr()
                }
            }
            return
        }
    }
    throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
}
    /**
     * Passes both key and value to the native object under the same call-reference pattern. It
     * returns nothing, so failures are reported only by exceptions.
     */
    override fun `with`(`key`: kotlin.String, `value`: kotlin.String) {
    // Hold a call reference so the Rust object is not freed while the call runs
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
                val handler = NullCallStatusErrorHandler
                val status = RustCallStatus()
                _UniFFILib.INSTANCE.velrifen_1876_FPUser_with(pointer, FfiConverterString.lower(`key`), FfiConverterString.lower(`value`), status)
                if (!status.isSuccess()) {
                    if (status.isError()) {
                        throw handler.lift(status.error_buf)
                    }
                    if (!status.isPanic()) {
                        throw InternalException("Unknown rust call status: ${status.code}")
                    }
                    if (status.error_buf.len > 0) {
                        throw InternalException(FfiConverterString.lift(status.error_buf))
                    }
                    throw InternalException("Rust panic")
                }
            } finally {
                // This is reached even when the call threw. A count of 1 before this call goes to
                // 2 and then back to 1, so only the last holder frees the pointer.
                if (callCounter.decrementAndGet() == 0L) {
                    freeRustArcPtr()
                }
            }
            return
        }
    }
    throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
}
    
}
