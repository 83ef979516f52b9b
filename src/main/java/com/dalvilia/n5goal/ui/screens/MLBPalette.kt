/*
 * Resolves Compose colors for one theme mode: properties built with dyn pick the light or dark hex
 * string once, at construction. Accent, green, amber and red stay the same in both modes.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.ui.graphics.Color
import com.dalvilia.n5goal.ui.theme.colorFromHex

class MLBPalette(private val dark: Boolean) {

    /**
     * Reads the constructor flag only during initialization, so a mode change needs a new
     * MLBPalette instance.
     */
    private fun dyn(l: String, d: String): Color = if (dark) colorFromHex(d) else colorFromHex(l)
    val bgTop = dyn("#F6F6F9", "#16181D")
    val bgBottom = dyn("#ECECF1", "#000000")
    val card = dyn("#FFFFFF", "#0DFFFFFF")
    val cardBorder = dyn("#0F000000", "#14FFFFFF")
    val tile = dyn("#F2F2F7", "#0DFFFFFF")
    val primary = dyn("#16161A", "#FFFFFF")
    val secondary = dyn("#6E6E73", "#7D7D86")
    val muted = dyn("#8A8A92", "#6F6F78")
    val accent = colorFromHex("#0A84FF")
    val green = colorFromHex("#30D158")
    val amber = colorFromHex("#FF9F0A")
    val red = colorFromHex("#FF453A")
}
