package com.dalvilia.n5goal.ui.screens

import android.app.Activity
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.startMLBSpeedsPolling
import kotlinx.coroutines.flow.FlowCollector

internal class OrientationCollector(
    private val vm: M5ViewModel,
    private val activity: Activity
) : FlowCollector<String?> {
    /**
     * The orientation is applied on every emission, null included; polling starts only for exactly "mlb".
     */
    override suspend fun emit(league: String?) {
        applyLiveOrientation(vm, activity)
        if (league == "mlb") {
            startMLBSpeedsPolling(vm)
        }
    }
}
