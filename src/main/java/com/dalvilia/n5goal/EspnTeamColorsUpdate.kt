/*
 * Stores the team color map, logs its sorted keys, then refreshes device settings.
 */
package com.dalvilia.n5goal

fun M5ViewModel.applyEspnTeamColors(map: Map<String, String>) {
    espnTeamColors = map
    writeLocalLog("OK [espn_colors] league=$currentLeague keys=${map.keys.sorted().joinToString(",")}")
    updateAllDeviceSettings()
}
