/*
 * Shows the app's main tab screen and hides the status bar and bottom navigation when the Goal tab
 * is in full-screen mode. It reads all its state from the view model and writes tab choices and
 * dialog flags back to it, so each change redraws the screen. Two dialogs, for a game log error
 * and an app update, are drawn over the tabs when their flags are set.
 */
package com.dalvilia.n5goal.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.dalvilia.n5goal.AppTab
import com.dalvilia.n5goal.M5ViewModel

@Composable
fun MainTabs(vm: M5ViewModel) {
    // Full screen needs the goal tab plus either a league in the fixed set (mlb, mls, epl, fac,
    // wc) or vm.goalFullScreen set; for example, the goal tab with league "nhl" and the flag false
    // keeps the bars visible.
    val goalFullScreen = vm.selectedTab == AppTab.goal &&
        (vm.currentLeague == "mlb" || vm.goalFullScreen || vm.currentLeague in listOf("mls", "epl", "fac", "wc"))

    // Hide status bar in Goal Lights full-screen mode
    val view = LocalView.current
    // Keyed on goalFullScreen, so this runs only when the flag changes, and leaving full screen
    // shows the status bar again; a view context that is not an Activity, or has no window, leaves
    // the bars as they are.
    LaunchedEffect(goalFullScreen) {
        val activity = view.context as? Activity ?: return@LaunchedEffect
        val window = activity.window ?: return@LaunchedEffect
        val controller = WindowInsetsControllerCompat(window, view)
        if (goalFullScreen) {
            // A swipe brings the status bar back for a short time only, and it then hides again.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
    }

    Scaffold(
        bottomBar = {
            if (!goalFullScreen) {
                // In full screen no bottom bar is built, so the tab content fills the whole
                // height.
                NavigationBar {
                    NavigationBarItem(
                        selected = vm.selectedTab == AppTab.games,
                        onClick = { vm.selectedTab = AppTab.games },
                        icon = { Text("🎬") },
                        label = { Text("Games") }
                    )
                    NavigationBarItem(
                        selected = vm.selectedTab == AppTab.goal,
                        onClick = { vm.selectedTab = AppTab.goal },
                        icon = { Text("🚨") },
                        label = { Text("Goal Lights") }
                    )
                    NavigationBarItem(
                        selected = vm.selectedTab == AppTab.settings,
                        onClick = { vm.selectedTab = AppTab.settings },
                        icon = { Text("⚙") },
                        label = { Text("Settings") }
                    )
                }
            }
        }
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner)) {
            when (vm.selectedTab) {
                AppTab.games -> GamesScreen(vm)
                AppTab.goal -> GoalScreen(vm)
                AppTab.settings -> SettingsScreen(vm)
            }
        }
    }

    // Both the OK button and dismissing by tapping outside clear showLogError; the message comes
    // from vm.logError.
    if (vm.showLogError) {
        AlertDialog(
            onDismissRequest = { vm.showLogError = false },
            confirmButton = { TextButton(onClick = { vm.showLogError = false }) { Text("OK") } },
            title = { Text("Game log unavailable") },
            text = { Text(vm.logError) }
        )
    }

    // Cancel and tapping outside both call dismissUpdatePrompt(true), while Upgrade only calls
    // openAppStore, so whether the dialog closes then depends on that method; a null version shows
    // as an empty string.
    if (vm.showAppUpdatePrompt) {
        AlertDialog(
            onDismissRequest = { vm.dismissUpdatePrompt(true) },
            confirmButton = { TextButton(onClick = { vm.openAppStore() }) { Text("Upgrade") } },
            dismissButton = { TextButton(onClick = { vm.dismissUpdatePrompt(true) }) { Text("Cancel") } },
            title = { Text("Version available") },
            text = { Text("Version ${vm.appUpdateVersion ?: ""} is available.") }
        )
    }
}
