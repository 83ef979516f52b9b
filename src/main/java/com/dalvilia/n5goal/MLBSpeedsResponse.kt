package com.dalvilia.n5goal

// --- Speed Data ---
data class MLBSpeedsResponse(
    val season: Int? = null,
    val games: List<MLBGameData>? = null
)
