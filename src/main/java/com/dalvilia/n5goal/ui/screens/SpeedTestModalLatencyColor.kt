/*
 * Adapts latencyColor into a (Double) -> Color object that callers can pass as a function.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.ui.graphics.Color

internal class SpeedTestModalLatencyColor : (Double) -> Color {
    override fun invoke(ms: Double): Color = latencyColor(ms)
}
