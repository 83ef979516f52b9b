/*
 * Tears down the goal screen when its Compose effect leaves composition: dispose clears the volume
 * handler, stops the persistent session and both polling loops, then resets the activity's
 * orientation.
 */
package com.dalvilia.n5goal.ui.screens

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.stopMessagesPolling
import com.dalvilia.n5goal.stopOddsPolling

class GoalScreenDisposable(
    private val vm: M5ViewModel,
    private val activity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        vm.goalVolumeHandler = null
        vm.stopPersistentSession()
        stopOddsPolling(vm)
        stopMessagesPolling(vm)
        resetOrientation(activity)
    }
}
