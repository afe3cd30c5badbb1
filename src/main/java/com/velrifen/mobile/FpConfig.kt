/*
 * Wraps a native config object behind a JNA pointer. The secondary constructor lowers a remote
 * URL, a client key and two unsigned intervals into the native constructor, then hands the
 * returned pointer to the primary constructor. freeRustArcPtr releases that pointer. Both paths
 * read the RustCallStatus filled in by the native call and turn any failure into an exception.
 */
package com.velrifen.mobile

import com.sun.jna.Pointer

class FpConfig(pointer: Pointer) : FFIObject(pointer), FpConfigInterface {

    constructor(
            remoteUrl: FpUrl
            , clientSdkKey: kotlin.String
            , refreshInterval: kotlin.UInt
            , startWait: kotlin.UInt
    ) : this(kotlin.run {
        val handler = NullCallStatusErrorHandler
        val status = RustCallStatus()
        val newPointer = _UniFFILib.INSTANCE.velrifen_1876_FPConfig_new(
                FfiConverterTypeFpUrl.lower(remoteUrl),
                FfiConverterString.lower(clientSdkKey),
                FfiConverterUInt.lower(refreshInterval),
                FfiConverterUInt.lower(startWait), status)
        // The status is checked before the pointer is returned, so no object is built around the
        // pointer from a failed call.
        if (!status.isSuccess()) {
            if (status.isError()) {
                throw handler.lift(status.error_buf)
            }
            // Order matters here: an error status is lifted first, a code that is neither error
            // nor panic is reported with its number, and only a panic falls through to read the
            // message buffer.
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
        _UniFFILib.INSTANCE.ffi_velrifen_1876_FPConfig_object_free(this.pointer, status)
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

    
}
