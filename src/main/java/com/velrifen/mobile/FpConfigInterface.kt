/*
 * An empty interface: it declares no members for implementers to provide.
 */
package com.velrifen.mobile

interface FpConfigInterface {
    
}
