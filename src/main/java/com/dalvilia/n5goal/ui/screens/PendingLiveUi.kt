package com.dalvilia.n5goal.ui.screens
// TEMPORARY placeholders (the MLB/MLS helper replaces this file with the real code and deletes it)
import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.MLBPlayerInfo
@Composable fun PlayerCardView(vm: M5ViewModel) { TODO() }
internal class BatterClickAction(val info: MLBPlayerInfo, val manualBatterId: MutableState<Int?>, val showBatterPicker: MutableState<Boolean>) : () -> Unit { override fun invoke() { TODO() } }
internal fun toggleOrientation(vm: M5ViewModel, activity: Activity) { }
internal fun resetOrientation(activity: Activity) { }
