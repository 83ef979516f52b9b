/*
 * Groups an optional venue with an optional competitor list, both null by default.
 */
package com.dalvilia.n5goal

data class ESPNCompetition(val venue: ESPNVenue? = null, val competitors: List<ESPNCompetitor>? = null)
