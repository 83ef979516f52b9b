/*
 * Holds Compose colors for one theme mode: each dyn property resolves its light or dark hex string
 * at construction. Accent, live, liveText, green and yellow are the same in both modes.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.ui.graphics.Color
import com.dalvilia.n5goal.ui.theme.colorFromHex

/**
 * Palette resolved for the current theme mode.
 *
 * @param dark true to use the dark palette
 */
class MLSPalette(private val dark: Boolean) {
    /**
     * Runs only while the properties initialize, so a different mode needs a new palette.
     */
    private fun dyn(l: String, d: String): Color =
        if (dark) colorFromHex(d) else colorFromHex(l)

    val bgTop = dyn("#F6F6F9", "#16181D")
    val bgBottom = dyn("#ECECF1", "#000000")
    val card = dyn("#FFFFFF", "#0DFFFFFF")
    val cardBorder = dyn("#0F000000", "#14FFFFFF")
    val tile = dyn("#F4F6F9", "#0DFFFFFF")
    val primary = dyn("#16161A", "#FFFFFF")
    val secondary = dyn("#6E6E73", "#9A9AA2")
    val muted = dyn("#8A8A92", "#6F6F78")
    /**
     * Unlike MLBPalette, this palette has a divider color.
     */
    val divider = dyn("#0D000000", "#12FFFFFF")
    val accent = colorFromHex("#0A84FF")
    val live = colorFromHex("#FF453A")
    val liveText = colorFromHex("#FF6F66")
    val green = colorFromHex("#30D158")
    val yellow = colorFromHex("#FFD60A")
}
