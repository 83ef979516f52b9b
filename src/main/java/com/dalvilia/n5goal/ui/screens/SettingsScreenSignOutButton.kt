/*
 * Renders the confirm button of a sign-out alert.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalvilia.n5goal.M5ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsScreenSignOutButton(
    scope: CoroutineScope,
    vm: M5ViewModel,
    showingSignOutAlert: MutableState<Boolean>,
    sc: SettingsPalette
) {
    // Closes the alert first, then runs sign-out in a coroutine on the given scope, so the alert
    // is gone even while sign-out is still running or if it throws.
    TextButton(onClick = { showingSignOutAlert.value = false; scope.launch { signOutTask(vm) } }) {
        SignOutButtonLabel(sc)
    }
}
