/*
 * A single enum instance holds one VelriFen client: connectToServer builds it from a URL, SDK key
 * and user attributes, and each typed lookup hands its key and the caller's default to that
 * client. connectToServer must run before any lookup, and calling it again replaces the client.
 */
package com.veldador.chexinmeng

import com.velrifen.mobile.VelriFen
import com.velrifen.mobile.FpConfig
import com.velrifen.mobile.FpUrl
import com.velrifen.mobile.FpUrlBuilder
import com.velrifen.mobile.FpUser

enum class ABTest {

    SINGLE_TON;

    /**
     * Because it is lateinit, any lookup before connectToServer throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fb: VelriFen

    // The user carries the caller's userInfo attributes and a fixed "city" attribute
    fun connectToServer(url: String, sdkKey: String, userInfo: Map<String, String>) {
        val remoteUrl: FpUrl? = FpUrlBuilder(url).build()
        val user = FpUser()
        user.with("city", "1")
        userInfo.forEach { (key, value) -> user.with(key, value) }
        // The !! throws NullPointerException if the builder returns null for the URL.
        val config = FpConfig(remoteUrl!!, sdkKey, 10u, 2u)
        fb = VelriFen(config, user)
    }

    fun boolValueForKey(key: String, defaultValue: Boolean): Boolean {
        return fb.boolValue(key, defaultValue)
    }

    fun doubleValueForKey(key: String, defaultValue: Double): Double {
        return fb.numberValue(key, defaultValue)
    }

    fun intValueForKey(key: String, defaultValue: Int): Int {
        val defaultDouble = defaultValue + 0.0
        fb.numberValue(key, defaultDouble)
        // The Int default goes in widened to Double and the result comes back truncated toward
        // zero, so 2.9 becomes 2 and -2.9 becomes -2.
        return doubleValueForKey(key, defaultDouble).toInt()
    }

    fun stringValueForKey(key: String, defaultValue: String): String {
        return fb.stringValue(key, defaultValue)
    }

    fun jsonValueForKey(key: String, defaultValue: String): String {
        return fb.jsonValue(key, defaultValue)
    }


}
