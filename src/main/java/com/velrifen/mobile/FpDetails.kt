package com.velrifen.mobile

/**
 * What a Detail read answers: the value (the default when the toggle is missing or of another
 * type) and the reason for it.
 */
data class FpNumDetail(val value: Double, val reason: String)

data class FpBoolDetail(val value: Boolean, val reason: String)

data class FpStrDetail(val value: String, val reason: String)

data class FpJsonDetail(val value: String, val reason: String)
