package com.dalvilia.n5goal

import com.amplifyframework.auth.AuthUserAttribute
import kotlin.text.toIntOrNull

/**
 * A later duplicate key overrides an earlier one; team names and API URLs keep old values when
 * absent.
 */
internal fun M5ViewModel.applyRemoteSettings(attributes: List<AuthUserAttribute>) {
    // Reset flags to defaults before applying the user's attributes
    setAdmin(false)
    setGoalFullScreen(false)
    setButtonGoalSize(0)
    setShowOddsInApp(false)
    setDiagnosticEnabled(false)
    setGoalScreenInputOn(false)
    for (attr in attributes) {
        val value = attr.value
        if (attr.key.getKeyString() == "email") {
            setUserEmail(value)
        }
        val key = attr.key.getKeyString()
        // Only IsAdmin also accepts "true" in any case; other flags need exactly "1", and a
        // non-numeric size becomes 0.
        when (key) {
            "custom:Team1Name" -> setTeam1Name(value)
            "custom:Team2Name" -> setTeam2Name(value)
            "custom:IsAdmin" -> setAdmin(value == "1" || value.lowercase() == "true")
            "custom:IsDiagnosticEnabled" -> setDiagnosticEnabled(value == "1")
            "custom:ShowOddsInApp" -> setShowOddsInApp(value == "1")
            "custom:ButtonGoalSize" -> setButtonGoalSize(value.toIntOrNull() ?: 0)
            "custom:GoalFullScreen" -> setGoalFullScreen(value.lowercase() == "yes")
            "custom:api_base_url" -> setApiBaseUrl(value)
            "custom:api_base_url_kal" -> setApiBaseUrlKal(value)
            "custom:GoalScreenInputOn" -> setGoalScreenInputOn(value == "1")
        }
    }
    writeLocalLog("OK [config] team1=${getTeam1Name()} team2=${getTeam2Name()} league=${getSelectedLeague()} api=${getApiBaseUrl()} kal=${getApiBaseUrlKal()} fullScreen=${getGoalFullScreen()} odds=${getShowOddsInApp()}")
    // Loading ends before device settings are pushed and goal targets fetched.
    setLoadingSettings(false)
    updateAllDeviceSettings()
    fetchGoalTargets()
}
