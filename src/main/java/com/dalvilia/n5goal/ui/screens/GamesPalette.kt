package com.dalvilia.n5goal.ui.screens

import com.dalvilia.n5goal.ui.theme.colorFromHex

/** Colour set for the games screen, picking the light or dark variant. */
internal class GamesPalette(private val dark: Boolean) {
    val bgTop = dyn("#F2F2F7", "#16181D")
    val bgBottom = dyn("#E9E9EF", "#000000")
    val cardFill = dyn("#FFFFFF", "#0DFFFFFF")
    val cardBorder = dyn("#0D000000", "#12FFFFFF")
    val primary = dyn("#1C1C1E", "#FFFFFF")
    val muted = dyn("#6E6E73", "#7D7D86")
    val valueGray = dyn("#8A8A92", "#8A8A92")
    val pillText = dyn("#3A3A40", "#C4C4CA")
    val accent = colorFromHex("#0A84FF")
    val live = colorFromHex("#FF453A")
    val green = colorFromHex("#30D158")

    /**
     * Picks darkHex when dark is true; dark is already set when the property initialisers call
     * this.
     */
    private fun dyn(light: String, darkHex: String) = colorFromHex(if (dark) darkHex else light)
}
