package com.dalvilia.n5goal.ui.screens

/**
 * Any exhaustive when over this enum must cover all three kinds.
 */
internal enum class FilterKind { LEAGUE, COUNTRY, CITY }
