/*
 * Describes one player's profile as an immutable value whose fields all default to null.
 */
package com.dalvilia.n5goal

data class MLBPlayerDetail(
    val id: Int? = null,
    val fullName: String? = null,
    val primaryNumber: String? = null,
    val primaryPosition: String? = null,
    val positionName: String? = null,
    val batSide: String? = null,
    val pitchHand: String? = null,
    val height: String? = null,
    val weight: Int? = null,
    val birthDate: String? = null,
    val currentAge: Int? = null,
    val birthCity: String? = null,
    val birthCountry: String? = null,
    val mlbDebutDate: String? = null,
    val stats: MLBPlayerStats? = null,
)
