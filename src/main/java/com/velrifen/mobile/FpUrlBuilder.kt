/*
 * Wraps a native URL builder created from a remote URL string, and build asks the native side for
 * an optional FpUrl. Every native call passes a RustCallStatus out-parameter whose code is checked
 * after the call. build also raises callCounter around its call so the pointer stays valid while
 * the call runs. freeRustArcPtr is called once the counter drops to zero.
 */
package com.velrifen.mobile

import com.sun.jna.Pointer

class FpUrlBuilder(pointer: Pointer) : FFIObject(pointer), FpUrlBuilderInterface {

    constructor(
            remoteUrl: kotlin.String
    ) : this(kotlin.run {
        val handler = NullCallStatusErrorHandler
        val status = RustCallStatus()
        val newPointer = _UniFFILib.INSTANCE.velrifen_1876_FPUrlBuilder_new(
                FfiConverterString.lower(remoteUrl), status)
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
        _UniFFILib.INSTANCE.ffi_velrifen_1876_FPUrlBuilder_object_free(this.pointer, status)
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

    
override fun `build`(): FpUrl? {
    // Hold a call reference so the Rust object is not freed while the call runs
    while (true) {
        val count = callCounter.get()
        if (count == 0L) {
            throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
        }
        // Long.MAX_VALUE is refused because adding one would wrap to a negative count, so the loop
        // exits to the overflow exception below.
        if (count == Long.MAX_VALUE) {
            break
        }
        // compareAndSet fails if another thread changed the count since it was read, for example
        // when this thread read 1 but another call has since moved it to 2. The loop then rereads
        // and retries instead of losing an update.
        if (callCounter.compareAndSet(count, count + 1L)) {
            val value = try {
                val handler = NullCallStatusErrorHandler
                val status = RustCallStatus()
                val result = _UniFFILib.INSTANCE.velrifen_1876_FPUrlBuilder_build(pointer, status)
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
                result
            } finally {
                // This runs both on success and when the call throws. With a count of 2 during the
                // call, it returns to 1 and nothing is freed; the pointer is freed only when this
                // decrement reaches zero.
                if (callCounter.decrementAndGet() == 0L) {
                    freeRustArcPtr()
                }
            }
            // The value is lifted into FpUrl? only after the call reference has been released in
            // finally.
            return FfiConverterOptionalTypeFpUrl.lift(value)
        }
    }
    throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
}
    
}
