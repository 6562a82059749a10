package com.rentetix.jsf

/**
 * Maps each ID to its entry: the effect type, then positional fields.
 */
data class WMModel(
    val wms: Map<Int, List<String>> = mapOf()
)
