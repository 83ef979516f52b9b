package com.dalvilia.n5goal

import androidx.compose.ui.graphics.Color
import kotlin.math.min

/** Aclara un color mezclándolo con blanco (0 = sin cambio, 1 = blanco). Cada canal se limita a 1. */
fun Color.lightened(factor: Float): Color {
    // min clamps channels when factor exceeds 1. Example: red 0.5, factor 0.5 gives 0.75.
    return Color(
        red   = min(1f, red   + (1f - red)   * factor),
        green = min(1f, green + (1f - green) * factor),
        blue  = min(1f, blue  + (1f - blue)  * factor),
        alpha = alpha,
    )
}

/** Oscurece un color multiplicándolo por (1 - factor) (0 = sin cambio, 1 = negro). */
fun Color.darkened(factor: Float): Color {
    val scale = 1f - factor
    // Example: channel 0.8, factor 0.25 gives 0.6.
    return Color(red * scale, green * scale, blue * scale, alpha)
}
