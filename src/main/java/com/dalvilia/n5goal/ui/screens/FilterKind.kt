package com.dalvilia.n5goal.ui.screens

/**
 * Any exhaustive when over this enum must cover all three kinds.
 */
private enum class FilterKind { LEAGUE, COUNTRY, CITY }
