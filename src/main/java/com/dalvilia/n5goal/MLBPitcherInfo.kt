/*
 * Holds a pitcher's id, name and Double rates, each null by default.
 */
package com.dalvilia.n5goal

data class MLBPitcherInfo(
    val id: Int? = null,
    val fullName: String? = null,
    val era: Double? = null,
    val whip: Double? = null,
    val k9: Double? = null,
    val bb9: Double? = null
)
