/*
 * Turns values into and out of the forms the Rust FFI passes. Converters built on
 * FfiConverterRustBuffer read a whole RustBuffer and free it afterwards, even when reading throws.
 * Their read methods chain, so a record's fields come one after another from the same buffer.
 * Object converters lower a wrapper to its raw Pointer and read one back from a 64-bit value.
 */
package com.velrifen.mobile

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * Values that cross the FFI inside a RustBuffer: big-endian, strings with an i32 length in front,
 * optionals with a one-byte tag, objects as their 64-bit pointer.
 */
internal interface FfiConverterRustBuffer<KotlinType> {
    fun read(buf: ByteBuffer): KotlinType

    fun lift(value: RustBuffer.ByValue): KotlinType {
        try {
            // asByteBuffer is big-endian, so every int, long and double read below is in network
            // order.
            return read(value.asByteBuffer())
        } finally {
            RustBuffer.free(value)
        }
    }
}

internal object FfiConverterString : FfiConverterRustBuffer<String> {
    // A string on its own travels as its bare UTF-8 bytes.
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            val bytes = ByteArray(value.len)
            value.data?.read(0, bytes, 0, value.len)
            return bytes.toString(Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    fun lower(value: String): RustBuffer.ByValue {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The buffer is allocated on the Rust side and filled in place; it is handed over to the
        // callee as a lowered argument.
        val buf = RustBuffer.alloc(bytes.size)
        buf.data!!.write(0, bytes, 0, bytes.size)
        buf.len = bytes.size
        return buf
    }

    override fun read(buf: ByteBuffer): String {
        // Inside a record a string is an i32 byte count then that many UTF-8 bytes, e.g. 00 00 00
        // 02 6F 6B reads "ok".
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes.toString(Charsets.UTF_8)
    }
}

internal object FfiConverterUInt {
    /**
     * Reinterprets the bits, so values above Int.MAX_VALUE turn negative, e.g. 4294967295u lowers
     * to -1.
     */
    fun lower(value: UInt): Int = value.toInt()
}

internal object FfiConverterDouble {
    fun lift(value: Double): Double = value

    fun lower(value: Double): Double = value

    fun read(buf: ByteBuffer): Double = buf.getDouble()
}

internal object FfiConverterBoolean {
    /**
     * Any non-zero byte reads as true, while lower writes only 1 or 0.
     */
    fun lift(value: Byte): Boolean = value.toInt() != 0

    fun lower(value: Boolean): Byte = if (value) 1 else 0

    fun read(buf: ByteBuffer): Boolean = lift(buf.get())
}

internal object FfiConverterOptionalDouble {
    fun lower(value: Double?): RustBuffer.ByValue {
        // Nine bytes is the most needed: a one-byte tag plus an eight-byte double.
        val bytes = ByteBuffer.allocate(9)
        if (value == null) {
            bytes.put(0)
        } else {
            bytes.put(1).putDouble(value)
        }
        // Only the written part is copied, so null sends one byte (tag 0) and a value sends nine.
        val buf = RustBuffer.alloc(bytes.position())
        buf.data!!.write(0, bytes.array(), 0, bytes.position())
        buf.len = bytes.position()
        return buf
    }
}

internal object FfiConverterTypeFpUrl {
    /**
     * callWithPointer throws if the object was already destroyed, so a dead wrapper is never
     * lowered.
     */
    fun lower(value: FpUrl): Pointer = value.callWithPointer { it }

    /**
     * The next eight bytes become a new FpUrl, which then owns freeing that pointer.
     */
    fun read(buf: ByteBuffer): FpUrl = FpUrl(Pointer(buf.getLong()))
}

internal object FfiConverterOptionalTypeFpUrl : FfiConverterRustBuffer<FpUrl?> {
    /**
     * Tag byte 0 means none; any other tag is followed by the eight-byte pointer.
     */
    override fun read(buf: ByteBuffer): FpUrl? =
            if (buf.get().toInt() == 0) null else FfiConverterTypeFpUrl.read(buf)
}

internal object FfiConverterTypeFpConfig {
    fun lower(value: FpConfig): Pointer = value.callWithPointer { it }
}

internal object FfiConverterTypeFpUser {
    fun lower(value: FpUser): Pointer = value.callWithPointer { it }
}

internal object FfiConverterTypeFpNumDetail : FfiConverterRustBuffer<FpNumDetail> {
    /**
     * Field order follows the buffer layout: the double first, then the reason string.
     */
    override fun read(buf: ByteBuffer) =
            FpNumDetail(FfiConverterDouble.read(buf), FfiConverterString.read(buf))
}

internal object FfiConverterTypeFpBoolDetail : FfiConverterRustBuffer<FpBoolDetail> {
    override fun read(buf: ByteBuffer) =
            FpBoolDetail(FfiConverterBoolean.read(buf), FfiConverterString.read(buf))
}

internal object FfiConverterTypeFpStrDetail : FfiConverterRustBuffer<FpStrDetail> {
    /**
     * Both fields are strings, read in order: value, then reason.
     */
    override fun read(buf: ByteBuffer) =
            FpStrDetail(FfiConverterString.read(buf), FfiConverterString.read(buf))
}

internal object FfiConverterTypeFpJsonDetail : FfiConverterRustBuffer<FpJsonDetail> {
    override fun read(buf: ByteBuffer) =
            FpJsonDetail(FfiConverterString.read(buf), FfiConverterString.read(buf))
}
