/*
 * Wraps one native flag client held behind a JNA Pointer. The secondary constructor lowers an
 * FpConfig and an FpUser to native pointers, calls the native constructor and passes the pointer
 * it returns to FFIObject. Track, close and the read methods share one pattern: callWithPointer
 * supplies the object's pointer, and rustCall supplies a status object to the matching _UniFFILib
 * function. FfiConverter objects lower the Kotlin arguments before the call and lift the native
 * result after it. Value reads return the bare typed value, while detail reads lift a returned
 * buffer into an Fp*Detail record.
 */
package com.velrifen.mobile

import com.sun.jna.Pointer

/**
 * The flag client: fetches the toggles for the user from the config's url and answers reads from
 * them, or with the default when a toggle is missing or of another type.
 */
class VelriFen(pointer: Pointer) : FFIObject(pointer), VelriFenInterface {

    /**
     * Returns once the first fetch is done, or after the config's startWait.
     */
    constructor(
            config: FpConfig
            , user: FpUser
    ) : this(rustCall { status ->
        _UniFFILib.INSTANCE.velrifen_1876_VelriFen_new(
                FfiConverterTypeFpConfig.lower(config),
                FfiConverterTypeFpUser.lower(user), status)
    })

    /**
     * Uses this.pointer directly instead of going through callWithPointer, and hands it to the
     * native object_free function for this type.
     */
    protected override fun freeRustArcPtr() {
        rustCall { status ->
            _UniFFILib.INSTANCE.ffi_velrifen_1876_VelriFen_object_free(this.pointer, status)
        }
    }

    /**
     * The event name crosses as a string buffer and the optional value as an optional-double
     * buffer, matching the RustBuffer.ByValue parameters of the native track function; a null
     * value goes to the converter as it is.
     */
    @Throws(InternalException::class)
    override fun track(event: String, value: Double?) = callWithPointer { ptr ->
        rustCall { status ->
            _UniFFILib.INSTANCE.velrifen_1876_VelriFen_track(ptr,
                    FfiConverterString.lower(event), FfiConverterOptionalDouble.lower(value), status)
        }
    }

    /**
     * Stops refreshing; reads keep answering from the last toggles.
     */
    @Throws(InternalException::class)
    override fun close() = callWithPointer { ptr ->
        rustCall { status -> _UniFFILib.INSTANCE.velrifen_1876_VelriFen_close(ptr, status) }
    }

    /**
     * Each detail read gets a RustBuffer back from native code, which the FfiConverterType*Detail
     * object lifts into a record; the default crosses in the same form as for the matching value
     * read.
     */
    @Throws(InternalException::class)
    override fun numberDetail(key: String, defaultValue: Double): FpNumDetail =
            FfiConverterTypeFpNumDetail.lift(callWithPointer { ptr ->
                rustCall { status ->
                    _UniFFILib.INSTANCE.velrifen_1876_VelriFen_number_detail(ptr,
                            FfiConverterString.lower(key), FfiConverterDouble.lower(defaultValue), status)
                }
            })

    /**
     * Booleans cross the boundary as a Byte in both directions, so the default is lowered to a
     * Byte here.
     */
    @Throws(InternalException::class)
    override fun boolDetail(key: String, defaultValue: Boolean): FpBoolDetail =
            FfiConverterTypeFpBoolDetail.lift(callWithPointer { ptr ->
                rustCall { status ->
                    _UniFFILib.INSTANCE.velrifen_1876_VelriFen_bool_detail(ptr,
                            FfiConverterString.lower(key), FfiConverterBoolean.lower(defaultValue), status)
                }
            })

    @Throws(InternalException::class)
    override fun stringDetail(key: String, defaultValue: String): FpStrDetail =
            FfiConverterTypeFpStrDetail.lift(callWithPointer { ptr ->
                rustCall { status ->
                    _UniFFILib.INSTANCE.velrifen_1876_VelriFen_string_detail(ptr,
                            FfiConverterString.lower(key), FfiConverterString.lower(defaultValue), status)
                }
            })

    @Throws(InternalException::class)
    override fun jsonDetail(key: String, defaultValue: String): FpJsonDetail =
            FfiConverterTypeFpJsonDetail.lift(callWithPointer { ptr ->
                rustCall { status ->
                    _UniFFILib.INSTANCE.velrifen_1876_VelriFen_json_detail(ptr,
                            FfiConverterString.lower(key), FfiConverterString.lower(defaultValue), status)
                }
            })

    /**
     * Numbers need no buffer: only the key is lowered to a string buffer, while the default and
     * the result pass as plain Doubles.
     */
    override fun numberValue(key: String, defaultValue: Double): Double =
            FfiConverterDouble.lift(callWithPointer { ptr ->
                rustCall { status ->
                    _UniFFILib.INSTANCE.velrifen_1876_VelriFen_number_value(ptr,
                            FfiConverterString.lower(key), FfiConverterDouble.lower(defaultValue), status)
                }
            })

    override fun boolValue(key: String, defaultValue: Boolean): Boolean =
            FfiConverterBoolean.lift(callWithPointer { ptr ->
                rustCall { status ->
                    _UniFFILib.INSTANCE.velrifen_1876_VelriFen_bool_value(ptr,
                            FfiConverterString.lower(key), FfiConverterBoolean.lower(defaultValue), status)
                }
            })

    /**
     * The string and JSON reads take the same argument types and differ only in the native
     * function they call; the JSON default and result are plain Strings, not parsed on this side.
     */
    override fun stringValue(key: String, defaultValue: String): String =
            FfiConverterString.lift(callWithPointer { ptr ->
                rustCall { status ->
                    _UniFFILib.INSTANCE.velrifen_1876_VelriFen_string_value(ptr,
                            FfiConverterString.lower(key), FfiConverterString.lower(defaultValue), status)
                }
            })

    override fun jsonValue(key: String, defaultValue: String): String =
            FfiConverterString.lift(callWithPointer { ptr ->
                rustCall { status ->
                    _UniFFILib.INSTANCE.velrifen_1876_VelriFen_json_value(ptr,
                            FfiConverterString.lower(key), FfiConverterString.lower(defaultValue), status)
                }
            })
}
