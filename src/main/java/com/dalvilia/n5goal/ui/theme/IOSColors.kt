/*
 * Holds fixed, fully opaque Compose colors (alpha FF) as shared constants; the dark theme's
 * primary color is Blue.
 */
package com.dalvilia.n5goal.ui.theme

import androidx.compose.ui.graphics.Color

object IOSColors {
    /**
     * iOS system blue (#0A84FF).
     */
    val Blue   = Color(0xFF0A84FFL)
    val Red    = Color(0xFFFF453AL)
    val Green  = Color(0xFF30D158L)
    val Orange = Color(0xFFFF9F0AL)
    val Yellow = Color(0xFFFFD60AL)
    val Gray   = Color(0xFF8E8E93L)
}
