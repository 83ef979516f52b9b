/*
 * Holds a venue's full name and address, both nullable with null defaults.
 */
package com.dalvilia.n5goal

data class ESPNVenue(
    val fullName: String? = null,
    val address: ESPNAddress? = null
)
