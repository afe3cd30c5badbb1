/*
 * Declares event tracking, closing, and flag lookups by key with a caller-supplied default, each
 * lookup in a detail form and a plain value form.
 */
package com.velrifen.mobile

interface VelriFenInterface {
    @Throws(InternalException::class)
    fun track(event: String, value: Double? = null)
    @Throws(InternalException::class)
    fun close()
    @Throws(InternalException::class)
    fun numberDetail(key: String, defaultValue: Double): FpNumDetail
    @Throws(InternalException::class)
    fun boolDetail(key: String, defaultValue: Boolean): FpBoolDetail
    @Throws(InternalException::class)
    fun stringDetail(key: String, defaultValue: String): FpStrDetail
    @Throws(InternalException::class)
    fun jsonDetail(key: String, defaultValue: String): FpJsonDetail
    /**
     * Only the detail forms, track and close declare InternalException; the plain value forms
     * carry no Throws annotation.
     */
    fun numberValue(key: String, defaultValue: Double): Double
    fun boolValue(key: String, defaultValue: Boolean): Boolean
    fun stringValue(key: String, defaultValue: String): String
    fun jsonValue(key: String, defaultValue: String): String
}
