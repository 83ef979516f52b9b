package com.dalvilia.n5goal.ui.screens
// TEMPORARY placeholders (the Settings helper replaces this file with the real code and deletes it)
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dalvilia.n5goal.M5ViewModel
@Composable fun SettingsScreen(vm: M5ViewModel) { TODO() }
internal fun latencyColor(ms: Double): Color = TODO()
