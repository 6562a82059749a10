/*
 * Immutable data holder carrying a single name string.
 */
package com.rentetix.jsf

data class ShakeData (
    val name: String
)
