/*
 * Names the image asset for a trick effect, without folder or extension.
 */
package com.rentetix.jsf

data class TrickData(
    val image: String
)
