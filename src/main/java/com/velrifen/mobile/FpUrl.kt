package com.velrifen.mobile

import com.sun.jna.Pointer

/**
 * Wraps the Rust url that FpUrlBuilder builds; FpConfig takes it.
 */
class FpUrl(pointer: Pointer) : FFIObject(pointer) {

    protected override fun freeRustArcPtr() {
        rustCall { status ->
            _UniFFILib.INSTANCE.ffi_velrifen_1876_FPUrl_object_free(this.pointer, status)
        }
    }
}
