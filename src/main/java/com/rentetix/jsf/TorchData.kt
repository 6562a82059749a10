/*
 * Carries a torch effect's interval as the raw string from the effect table.
 */
package com.rentetix.jsf

data class TorchData(
    val intervalMsec: String
)
