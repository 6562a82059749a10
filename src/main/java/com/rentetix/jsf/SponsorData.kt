/*
 * Holds the asset name of one sponsor image for SponsorView.
 */
package com.rentetix.jsf

data class SponsorData(val image: String) {
}
