/*
 * Holds a team's score, win probability and player list, all nullable.
 */
package com.dalvilia.n5goal

data class MLBTeamInfo(
    val id: Int? = null,
    val name: String? = null,
    val score: Int? = null,
    val win_prob: Double? = null,
    val players: List<MLBPlayerInfo>? = null
)
