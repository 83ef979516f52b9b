/*
 * Describes one game with nullable away and home teams, live data and state strings.
 */
package com.dalvilia.n5goal

data class MLBGameData(
    val gamePk: Int? = null,
    val gameDate: String? = null,
    val status: String? = null,
    val detailedState: String? = null,
    val away: MLBTeamInfo? = null,
    val home: MLBTeamInfo? = null,
    val live: MLBLiveData? = null
) {
    /**
     * Yields 0 when gamePk is null.
     */
    val id: Int get() = gamePk ?: 0
}
