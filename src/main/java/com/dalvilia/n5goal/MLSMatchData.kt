/*
 * Snapshot of one match: state and clock, away and home teams, venue, stats, roster, key events
 * and commentary. Every field is nullable and defaults to null, so a partly filled match still
 * constructs.
 */
package com.dalvilia.n5goal

data class MLSMatchData(
    val id: String? = null,
    val date: String? = null,
    val status: String? = null,
    val state: String? = null,
    val clock: String? = null,
    val period: Int? = null,
    val away: MLSMatchTeam? = null,
    val home: MLSMatchTeam? = null,
    val draw_prob: Double? = null,
    val venue: String? = null,
    val attendance: Int? = null,
    val stats: MLSMatchStats? = null,
    val roster: MLSMatchRoster? = null,
    val keyEvents: List<MLSKeyEvent>? = null,
    val commentary: List<MLSCommentary>? = null
)
