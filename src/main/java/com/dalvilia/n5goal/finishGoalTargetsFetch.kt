package com.dalvilia.n5goal

// Clears the fetching flag, resets the ESPN team colors, refreshes
// the dependent data and pushes the device settings.
internal fun finishGoalTargetsFetch(model: M5ViewModel) {
    model.fetchingGoals = false
    // Emptied before the refetch so colors from earlier targets are not kept.
    model.espnTeamColors = emptyMap()
    model.fetchESPNTeamColors()
    model.fetchGames()
    model.fetchSchedule()
    model.updateAllDeviceSettings()
}
