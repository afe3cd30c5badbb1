package com.velrifen.mobile

/**
 * A failed Rust call: a declared error, a panic, or an unknown status.
 */
class InternalException(message: String) : Exception(message)
