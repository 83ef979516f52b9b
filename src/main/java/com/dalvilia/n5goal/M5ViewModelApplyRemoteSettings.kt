/*
 * Copies the user's auth attributes onto the view model's settings. Only the flags are reset
 * first; team names, email and API URLs keep their earlier values when their attribute is absent.
 * After the loop it logs the config, clears loadingSettings and then runs device updates and the
 * goal fetch, so both use the new values.
 */
package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthUserAttribute

internal fun M5ViewModel.applyRemoteSettings(attributes: List<AuthUserAttribute>) {
    // Reset flags to defaults before applying the user's attributes
    isAdmin = false
    goalFullScreen = false
    buttonGoalSize = 0
    showOddsInApp = false
    isDiagnosticEnabled = false
    useScreenInput = false
    for (attr in attributes) {
        val value = attr.value
        if (attr.key.keyString == "email") {
            userEmail = value
        }
        val key = attr.key.keyString
        // Parsing differs by key: IsAdmin takes "1" or "true" in any case, GoalFullScreen takes
        // "yes" in any case, the other flags need exactly "1", and a non-numeric ButtonGoalSize
        // becomes 0.
        when (key) {
            "custom:Team1Name" -> team1Name = value
            "custom:Team2Name" -> team2Name = value
            "custom:IsAdmin" -> isAdmin = value == "1" || value.lowercase() == "true"
            "custom:IsDiagnosticEnabled" -> isDiagnosticEnabled = value == "1"
            "custom:ShowOddsInApp" -> showOddsInApp = value == "1"
            "custom:ButtonGoalSize" -> buttonGoalSize = value.toIntOrNull() ?: 0
            "custom:GoalFullScreen" -> goalFullScreen = value.lowercase() == "yes"
            "custom:api_base_url" -> apiBaseUrl = value
            "custom:api_base_url_kal" -> apiBaseUrlKal = value
            "custom:GoalScreenInputOn" -> useScreenInput = value == "1"
        }
    }
    writeLocalLog("OK [config] team1=$team1Name team2=$team2Name league=$currentLeague api=$apiBaseUrl kal=$apiBaseUrlKal fullScreen=$goalFullScreen odds=$showOddsInApp")
    loadingSettings = false
    updateAllDeviceSettings()
    fetchGoalTargets()
}
