package com.dalvilia.n5goal.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import com.dalvilia.n5goal.M5ViewModel

/** The MLB live view is laid out for landscape; every other league leaves the orientation free. */
internal fun applyLiveOrientation(vm: M5ViewModel, activity: Activity) {
    val wanted = if (vm.currentLeague == "mlb") ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    if (activity.requestedOrientation != wanted) activity.requestedOrientation = wanted
}

internal fun resetOrientation(activity: Activity) {
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}
