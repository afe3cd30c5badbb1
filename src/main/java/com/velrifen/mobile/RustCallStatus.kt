package com.velrifen.mobile

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A byte buffer owned by the Rust side: lowered arguments are handed over to it, lifted results
 * are freed through it once read.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Int = 0
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    internal fun asByteBuffer(): ByteBuffer =
            (data?.getByteBuffer(0, len.toLong()) ?: ByteBuffer.allocate(0)).order(ByteOrder.BIG_ENDIAN)

    companion object {
        internal fun alloc(size: Int): RustBuffer.ByValue = rustCall { status ->
            _UniFFILib.INSTANCE.ffi_velrifen_1876_rustbuffer_alloc(size, status)
        }

        internal fun free(buf: RustBuffer.ByValue) = rustCall { status ->
            _UniFFILib.INSTANCE.ffi_velrifen_1876_rustbuffer_free(buf, status)
        }
    }
}

/**
 * Filled in by every Rust call: 0 success, 1 a declared error in error_buf, 2 a panic.
 */
@Structure.FieldOrder("code", "error_buf")
internal open class RustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean = code == 0.toByte()

    fun isError(): Boolean = code == 1.toByte()

    fun isPanic(): Boolean = code == 2.toByte()
}

/**
 * Runs one Rust call and checks its status in the same order as the generated classes do.
 */
internal fun <U> rustCall(callback: (RustCallStatus) -> U): U {
    val handler = NullCallStatusErrorHandler
    val status = RustCallStatus()
    val result = callback(status)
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
    return result
}
