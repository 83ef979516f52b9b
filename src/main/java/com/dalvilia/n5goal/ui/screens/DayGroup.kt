package com.dalvilia.n5goal.ui.screens

import com.dalvilia.n5goal.GameModel

/**
 * Nothing here requires matches to be non-empty or sorted by time.
 */
internal data class DayGroup(
    val id: String,
    val label: String,
    val date: String,
    val matches: List<GameModel>,
)
