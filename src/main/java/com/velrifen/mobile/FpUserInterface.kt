/*
 * Declares the two user mutations; only stableRollout declares InternalException.
 */
package com.velrifen.mobile

interface FpUserInterface {

    
    @Throws(InternalException::class)
    
    fun `stableRollout`(`key`: kotlin.String)
    
    fun `with`(`key`: kotlin.String, `value`: kotlin.String)
    
}
