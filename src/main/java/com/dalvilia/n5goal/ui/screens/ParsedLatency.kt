package com.dalvilia.n5goal.ui.screens

/**
 * Parsed latency values with presence and error flags per value.
 *
 * @property main main ping, or null
 * @property kal second ping, or null
 * @property hasKal true if a second value is present
 * @property mainErr error flag of the main ping
 * @property kalErr error flag of the second ping
 */
data class ParsedLatency(
    val main: Int?,
    val kal: Int?,
    val hasKal: Boolean,
    val mainErr: Boolean,
    val kalErr: Boolean
)
