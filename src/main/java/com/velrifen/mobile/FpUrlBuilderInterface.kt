/*
 * Declares build, which yields an FpUrl or null.
 */
package com.velrifen.mobile

interface FpUrlBuilderInterface {

    
    fun `build`(): FpUrl?
    
}
