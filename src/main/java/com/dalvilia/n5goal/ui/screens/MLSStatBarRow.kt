package com.dalvilia.n5goal.ui.screens

/** One away/home stat comparison row; [aNum] and [hNum] are the numeric values of the two sides. */
data class MLSStatBarRow(val away: String, val label: String, val home: String, val aNum: Double, val hNum: Double)
