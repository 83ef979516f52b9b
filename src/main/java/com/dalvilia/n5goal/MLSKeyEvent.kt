/*
 * One key match event, such as a scoring play, with optional team and athlete references.
 */
package com.dalvilia.n5goal

data class MLSKeyEvent(
    val type: String? = null,
    val text: String? = null,
    val clock: String? = null,
    val team: MLSEventTeamRef? = null,
    val scoring: Boolean? = null,
    val athlete: MLSEventAthlete? = null
) {
    /**
     * A missing athlete id becomes 0, so athlete-less events with the same clock and type share an
     * id.
     */
    val id get() = "${clock ?: ""}_${type ?: ""}_${athlete?.id ?: 0}"
}
