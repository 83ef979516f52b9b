/*
 * Describes one event: id, date and shortName as raw strings, plus competitions and status, all
 * nullable.
 */
package com.dalvilia.n5goal

data class ESPNEvent(
    val id: String? = null,
    val date: String? = null,
    val shortName: String? = null,
    val competitions: List<ESPNCompetition>? = null,
    val status: ESPNStatus? = null
)
