/*
 * Immutable record of one player's image name, names, detail text and layout string.
 */
package com.rentetix.jsf

data class PlayerData (
    val image: String,
    val name: String,
    val kana: String,
    val detail: String,
    val layout: String
)
