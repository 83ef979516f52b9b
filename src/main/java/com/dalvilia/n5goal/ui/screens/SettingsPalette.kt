package com.dalvilia.n5goal.ui.screens

import androidx.compose.ui.graphics.Color
import com.dalvilia.n5goal.ui.theme.colorFromHex

/**
 * Palette resolved for the current theme mode.
 *
 * @param isDark true → dark palette, false → light palette
 */
class SettingsPalette(private val isDark: Boolean) {

    /**
     * Colors are computed once when the instance is built, so a mode change needs a new SettingsPalette.
     */
    private fun dyn(light: String, dark: String): Color =
        if (isDark) colorFromHex(dark) else colorFromHex(light)

    val bgTop = dyn("#F2F2F7", "#16181D")
    val bgBottom = dyn("#E9E9EF", "#000000")
    val cardFill = dyn("#FFFFFF", "#0DFFFFFF")
    val cardBorder = dyn("#0D000000", "#12FFFFFF")
    val rowDivider = dyn("#12000000", "#12FFFFFF")
    val primary = dyn("#1C1C1E", "#FFFFFF")
    val header = dyn("#6E6E73", "#7D7D86")
    val footer = dyn("#8A8A8F", "#6F6F78")
    val subtitle = dyn("#6E6E73", "#6F6F78")
    val valueGray = dyn("#8A8A92", "#8A8A92")

    val accent = colorFromHex("#0A84FF")
    val destructive = colorFromHex("#FF453A")
    val good = colorFromHex("#30D158")
    val warn = colorFromHex("#FF9F0A")
}
