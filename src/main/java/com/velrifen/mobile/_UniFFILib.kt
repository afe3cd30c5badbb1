/*
 * Maps the native velrifen library's entry points for JNA. Every function takes a RustCallStatus
 * as its last argument. Objects cross as opaque Pointers, while strings, optionals and records
 * cross as RustBuffer.ByValue. Object types other than FPUrl have a constructor returning a
 * Pointer, methods taking that Pointer first, and an ffi_..._object_free function.
 */
package com.velrifen.mobile

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * The native core (libvelrifen), loaded by JNA on first use.
 */
internal interface _UniFFILib : Library {
    companion object {
        /**
         * Loaded lazily, so the library is searched for only on first access to INSTANCE; Kotlin's
         * default lazy is synchronized, so concurrent first callers share one load.
         */
        internal val INSTANCE: _UniFFILib by lazy {
            Native.load("velrifen", _UniFFILib::class.java)
        }
    }

    /**
     * Allocate a native buffer of size bytes, and release one.
     */
    fun ffi_velrifen_1876_rustbuffer_alloc(size: Int, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue

    fun ffi_velrifen_1876_rustbuffer_free(buf: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus)

    fun velrifen_1876_FPUrlBuilder_new(remoteUrl: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): Pointer

    fun velrifen_1876_FPUrlBuilder_build(ptr: Pointer, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue

    fun ffi_velrifen_1876_FPUrlBuilder_object_free(ptr: Pointer, _uniffi_out_err: RustCallStatus)

    fun ffi_velrifen_1876_FPUrl_object_free(ptr: Pointer, _uniffi_out_err: RustCallStatus)

    /**
     * The remote url arrives as an object Pointer, unlike FPUrlBuilder_new, which takes a url
     * buffer; refreshInterval and startWait are plain Ints.
     */
    fun velrifen_1876_FPConfig_new(remoteUrl: Pointer, clientSdkKey: RustBuffer.ByValue, refreshInterval: Int, startWait: Int, _uniffi_out_err: RustCallStatus): Pointer

    fun ffi_velrifen_1876_FPConfig_object_free(ptr: Pointer, _uniffi_out_err: RustCallStatus)

    fun velrifen_1876_FPUser_new(_uniffi_out_err: RustCallStatus): Pointer

    /**
     * Both return nothing, so any effect they have is on the user object behind ptr.
     */
    fun velrifen_1876_FPUser_stable_rollout(ptr: Pointer, key: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus)

    fun velrifen_1876_FPUser_with(ptr: Pointer, key: RustBuffer.ByValue, value: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus)

    fun ffi_velrifen_1876_FPUser_object_free(ptr: Pointer, _uniffi_out_err: RustCallStatus)

    fun velrifen_1876_VelriFen_new(config: Pointer, user: Pointer, _uniffi_out_err: RustCallStatus): Pointer

    fun ffi_velrifen_1876_VelriFen_object_free(ptr: Pointer, _uniffi_out_err: RustCallStatus)

    fun velrifen_1876_VelriFen_track(ptr: Pointer, event: RustBuffer.ByValue, value: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus)

    fun velrifen_1876_VelriFen_close(ptr: Pointer, _uniffi_out_err: RustCallStatus)

    /**
     * Number reads pass and return Double directly and bool reads use Byte. String and json reads,
     * and every detail read, return a RustBuffer to be lifted.
     */
    fun velrifen_1876_VelriFen_number_value(ptr: Pointer, key: RustBuffer.ByValue, defaultValue: Double, _uniffi_out_err: RustCallStatus): Double

    fun velrifen_1876_VelriFen_bool_value(ptr: Pointer, key: RustBuffer.ByValue, defaultValue: Byte, _uniffi_out_err: RustCallStatus): Byte

    fun velrifen_1876_VelriFen_string_value(ptr: Pointer, key: RustBuffer.ByValue, defaultValue: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue

    fun velrifen_1876_VelriFen_json_value(ptr: Pointer, key: RustBuffer.ByValue, defaultValue: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue

    fun velrifen_1876_VelriFen_number_detail(ptr: Pointer, key: RustBuffer.ByValue, defaultValue: Double, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue

    fun velrifen_1876_VelriFen_bool_detail(ptr: Pointer, key: RustBuffer.ByValue, defaultValue: Byte, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue

    fun velrifen_1876_VelriFen_string_detail(ptr: Pointer, key: RustBuffer.ByValue, defaultValue: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue

    fun velrifen_1876_VelriFen_json_detail(ptr: Pointer, key: RustBuffer.ByValue, defaultValue: RustBuffer.ByValue, _uniffi_out_err: RustCallStatus): RustBuffer.ByValue
}
