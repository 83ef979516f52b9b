/*
 * Groups inning, count, outs, bases, batter and pitcher data, each null by default.
 */
package com.dalvilia.n5goal

data class MLBLiveData(
    val inning: String? = null,
    val half: String? = null,
    val is_top: Boolean? = null,
    val balls: Int? = null,
    val strikes: Int? = null,
    val outs: Int? = null,
    val bases: MLBBasesData? = null,
    val batter: MLBBatterInfo? = null,
    val pitcher: MLBPitcherInfo? = null
)
