/*
 * Draws the settings tab as a scrolling stack of card sections filled from the view model's
 * fields, and wires row taps to view model and BLE calls. Four local flags decide which of the
 * sign-out, delete-account, speed-test and log dialogs is on screen, and each dialog's dismiss
 * path clears its own flag. Settings are fetched again through fetchRemoteSettingsTask on every
 * ON_RESUME and from the Refresh row. SettingsSection, SettingsRow, ValueRow, SwitchRow and
 * RowDivider give the rows a shared padding, minimum height and inset dividers. SpeedTestModal
 * runs runSpeedTest off the main thread and lists one latency or error per server.
 */
package com.dalvilia.n5goal.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalvilia.n5goal.M5ViewModel
import com.dalvilia.n5goal.SpeedTestServerResult
import com.dalvilia.n5goal.runSpeedTest
import com.dalvilia.n5goal.ui.theme.IOSColors
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Green under 100 ms, amber under 250 ms, red above. */
internal fun latencyColor(ms: Double): Color = when {
    // Bounds are strict: 99.9 is green, exactly 100 is amber and exactly 250 is red; NaN fails
    // both tests and is red too.
    ms < 100 -> IOSColors.Green
    ms < 250 -> IOSColors.Orange
    else -> IOSColors.Red
}

/**
 * Palette, coroutine scope and dialog flags live as long as the screen stays composed; leaving
 * composition cancels the scope and anything launched in it.
 */
@Composable
fun SettingsScreen(vm: M5ViewModel) {
    val dark = isSystemInDarkTheme()
    // Keyed on the theme flag, so the palette is rebuilt only when the system switches between
    // light and dark.
    val sc = remember(dark) { SettingsPalette(dark) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Kept as a holder rather than a delegated var because the holder itself is handed to
    // SettingsScreenSignOutButton below.
    val showingSignOutAlert = remember { mutableStateOf(false) }
    var showDeleteAlert by remember { mutableStateOf(false) }
    var showSpeedTest by remember { mutableStateOf(false) }
    var showLog by remember { mutableStateOf(false) }
    // Read once per composition of the screen; a null versionName shows as an empty string.
    val versionName = remember {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    // Each return to the foreground (and the first resume while this tab shows) refreshes the settings.
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner: a different lifecycle owner disposes this effect and registers a fresh
    // observer, and the result built by LifecycleDisposable is what runs at that point and when
    // the screen leaves.
    DisposableEffect(owner) {
        // The refresh runs in the composition's scope, so a fetch still running when the screen
        // leaves composition is cancelled with it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { fetchRemoteSettingsTask(vm) }
        }
        owner.lifecycle.addObserver(observer)
        LifecycleDisposable(owner, observer)
    }

    // Modifier order matters here. The gradient comes before verticalScroll, so it fills the
    // viewport and stays put. The padding comes after it, so it pads the scrolled content instead.
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(sc.bgTop, sc.bgBottom)))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp)
    ) {
        Text("Settings", color = sc.primary, fontSize = 34.sp, fontWeight = FontWeight.Bold)

        SettingsSection(sc, "ACCOUNT") {
            ValueRow(sc, "Email", vm.userEmail)
            RowDivider(sc)
            ValueRow(sc, "Team 1", vm.team1Name)
            RowDivider(sc)
            ValueRow(sc, "Team 2", vm.team2Name)
            RowDivider(sc)
            // SignOutItem(sc) yields a RowScope content block, run here with the row as receiver;
            // the tap only raises the alert, and signing out is left to the dialog.
            SettingsRow(onClick = { showingSignOutAlert.value = true }) { SignOutItem(sc)(this) }
        }

        // takeIf turns a blank status message into null, which makes SettingsSection skip the
        // footer.
        SettingsSection(sc, "STICKS", footer = vm.statusMessage.takeIf { it.isNotBlank() }) {
            // The flag is stored before applyStickScanningState runs, so that call sees the new
            // value.
            SwitchRow(sc, "Stick input", vm.useStickInput) {
                vm.useStickInput = it
                vm.applyStickScanningState()
            }
            RowDivider(sc)
            SwitchRow(sc, "Volume buttons", vm.useVolumeInput) { vm.useVolumeInput = it }
            RowDivider(sc)
            // One row both starts and stops pairing; its label and spinner follow isPairingMode,
            // so they switch once the view model reports the new mode.
            SettingsRow(onClick = { if (vm.isPairingMode) vm.ble.stopStickPairing() else vm.ble.startStickPairing() }) {
                RowLabel(if (vm.isPairingMode) "Stop pairing" else "Start pairing", sc.accent)
                Spacer(Modifier.weight(1f))
                if (vm.isPairingMode) CircularProgressIndicator(Modifier.size(18.dp), color = sc.accent, strokeWidth = 2.dp)
            }
            // Sticks found by the scan are listed only while pairing is on; each row brings its
            // own leading divider, so a divider always separates it from the row above.
            if (vm.isPairingMode) vm.discoveredSticks.forEach { stick ->
                RowDivider(sc)
                SettingsRow {
                    Column(Modifier.weight(1f)) {
                        RowLabel("${stick.name} · ${if (stick.isT2) "T2" else "T1"}", sc.primary)
                        Text("${stick.id}  ${stick.rssi} dBm", color = sc.subtitle, fontSize = 13.sp)
                    }
                    // The whole scanned stick, not just its id, goes to the BLE layer for binding.
                    TextButton(onClick = { vm.ble.bindStick(stick) }) { Text("Bind", color = sc.accent) }
                }
            }
            // Pairs each team flag with its stored address, and a null address skips that team
            // (return@forEach ends only this lambda call). With only pairedT2 set, one Stick T2
            // row appears and its button calls unbindStick(true).
            listOf(false to vm.pairedT1, true to vm.pairedT2).forEach { (isT2, addr) ->
                if (addr == null) return@forEach
                RowDivider(sc)
                SettingsRow {
                    Column(Modifier.weight(1f)) {
                        RowLabel(if (isT2) "Stick T2" else "Stick T1", sc.primary)
                        Text(addr, color = sc.subtitle, fontSize = 13.sp)
                    }
                    TextButton(onClick = { vm.ble.unbindStick(isT2) }) { SettingsScreenUnpairLabel(sc) }
                }
            }
            // Battery shows as a percentage when known, so 82 becomes 82%, and as a dash when
            // null.
            vm.connectedM5Devices.forEach { device ->
                RowDivider(sc)
                ValueRow(sc, device.name, device.battery?.let { "$it%" } ?: "—")
            }
        }

        SettingsSection(sc, "NETWORK") {
            ValueRow(sc, "Connection", vm.currentConnectionType)
            RowDivider(sc)
            SettingsRow(onClick = { showSpeedTest = true }) {
                RowLabel("Speed Test", sc.accent)
                Spacer(Modifier.weight(1f))
                // The last latency is shown as the view model formats it; tapping the row opens
                // the speed test dialog.
                Text(vm.lastPingLatency, color = sc.valueGray, fontSize = 15.sp)
            }
        }

        SettingsSection(sc, "MORE") {
            // The divider sits inside the check, so with diagnostics off no stray divider is left
            // above Refresh.
            if (vm.isDiagnosticEnabled) {
                SettingsRow(onClick = { showLog = true }) { MoreSectionDiagnosticLogRow(sc) }
                RowDivider(sc)
            }
            // Runs the same task as the ON_RESUME observer; the spinner shows while
            // vm.loadingSettings is true.
            SettingsRow(onClick = { scope.launch { fetchRemoteSettingsTask(vm) } }) {
                RowLabel("Refresh Settings", sc.accent)
                Spacer(Modifier.weight(1f))
                if (vm.loadingSettings) CircularProgressIndicator(Modifier.size(18.dp), color = sc.accent, strokeWidth = 2.dp)
            }
        }

        SettingsSection(sc, "INFO") {
            // No onClick, so the version row gets no click semantics or ripple.
            SettingsRow { InfoSectionVersionRow(sc, versionName) }
            RowDivider(sc)
            SettingsRow(onClick = { showDeleteAlert = true }) { InfoSectionDeleteAccountRow(sc) }
        }
    }

    // Dialogs are composed after and outside the column, so each appears whenever its flag is set,
    // whatever the scroll position.
    if (showingSignOutAlert.value) {
        // The confirm button gets the flag holder itself rather than its current value.
        AlertDialog(
            onDismissRequest = { showingSignOutAlert.value = false },
            confirmButton = { SettingsScreenSignOutButton(scope, vm, showingSignOutAlert, sc) },
            dismissButton = { TextButton(onClick = { showingSignOutAlert.value = false }) { Text("Cancel") } },
            title = { Text("Sign Out?") },
        )
    }

    if (showDeleteAlert) {
        // Confirming closes the dialog first and then launches deleteAccountTask in the screen's
        // scope.
        AlertDialog(
            onDismissRequest = { showDeleteAlert = false },
            confirmButton = {
                TextButton(onClick = { showDeleteAlert = false; scope.launch { deleteAccountTask(vm) } }) {
                    SettingsScreenDeleteLabel(sc)
                }
            },
            dismissButton = { TextButton(onClick = { showDeleteAlert = false }) { Text("Cancel") } },
            title = { Text("Delete Account?") },
            text = { Text("Your account and its data are removed permanently.") },
        )
    }

    // Closing clears the flag and drops the modal from composition, which cancels its scope.
    // Opening it again composes it anew and starts a fresh test.
    if (showSpeedTest) SpeedTestModal(vm, sc) { showSpeedTest = false }

    if (showLog) {
        AlertDialog(
            onDismissRequest = { showLog = false },
            confirmButton = { TextButton(onClick = { showLog = false }) { Text("Close") } },
            title = { Text("Diagnostic Log") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // The log is read once while the dialog is composed, and closing and reopening
                    // reads it again. An empty result shows Log is empty, and long logs scroll
                    // within the 420 dp cap.
                    Text(remember { vm.readLocalLog() }.ifEmpty { "Log is empty" }, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                }
            },
        )
    }
}

/** Pings MAIN (and KAL when set) once on opening and again on "Run Again". */
@Composable
private fun SpeedTestModal(vm: M5ViewModel, sc: SettingsPalette, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means a run is in progress: the dialog shows the spinner and keeps Run Again disabled
    // until a list arrives.
    var results by remember { mutableStateOf<List<SpeedTestServerResult>?>(null) }
    val color = remember { SpeedTestModalLatencyColor() }
    // Clearing results first puts the dialog back into its waiting state before the new run
    // starts. The run goes to the IO dispatcher and stores whatever list runSpeedTest hands to its
    // callback.
    val run = {
        results = null
        scope.launch(Dispatchers.IO) {
            runSpeedTest(vm, vm.mainUrl("ping"), vm.kalUrl("ping"), vm.currentConnectionType) { results = it }
        }
    }
    // Unit as key runs the first test once, when the dialog enters composition.
    LaunchedEffect(Unit) { run() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = { TextButton(onClick = { run() }, enabled = results != null) { Text("Run Again") } },
        title = { Text("Speed Test") },
        text = {
            Column {
                Text("Network: ${vm.currentConnectionType}", color = sc.subtitle, fontSize = 13.sp)
                // Copied into a local val because a delegated var cannot be smart-cast to
                // non-null.
                val list = results
                if (list == null) {
                    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("Testing…", Modifier.padding(start = 10.dp))
                    }
                } else list.forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(r.name, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                        Spacer(Modifier.weight(1f))
                        // A local copy again, so the nullable latency can be smart-cast.
                        val ms = r.latencyMs
                        // Locale.US keeps the decimal point a dot on every device, so 42.37 prints
                        // as 42.4 ms. Without a latency the row shows errorText, or Error when
                        // that is null too.
                        if (ms != null) Text(String.format(Locale.US, "%.1f ms", ms), color = color(ms), fontSize = 17.sp)
                        else Text(r.errorText ?: "Error", color = sc.destructive, fontSize = 14.sp)
                    }
                }
            }
        },
    )
}

/**
 * Header, card and optional footer go straight into the caller's column with no wrapper. The
 * content lambda gets ColumnScope, so rows stack inside the card, and fill and border share one 12
 * dp shape.
 */
@Composable
private fun SettingsSection(sc: SettingsPalette, title: String, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Text(title, color = sc.header, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, top = 24.dp, bottom = 6.dp))
    Column(
        Modifier.fillMaxWidth()
            .background(sc.cardFill, RoundedCornerShape(12.dp))
            .border(1.dp, sc.cardBorder, RoundedCornerShape(12.dp)),
        content = content,
    )
    if (footer != null) Text(footer, color = sc.footer, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, top = 6.dp))
}

/**
 * Clickable is added only when onClick is given, and before the padding, so the whole row
 * including its padding takes the tap; every row is at least 48 dp tall.
 */
@Composable
private fun SettingsRow(onClick: (() -> Unit)? = null, content: @Composable RowScope.() -> Unit) {
    Row(
        (if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
private fun RowLabel(text: String, color: Color) {
    Text(text, color = color, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun ValueRow(sc: SettingsPalette, label: String, value: String) {
    // The weighted spacer pushes the value to the row's end.
    SettingsRow {
        RowLabel(label, sc.primary)
        Spacer(Modifier.weight(1f))
        Text(value, color = sc.valueGray, fontSize = 15.sp)
    }
}

@Composable
private fun SwitchRow(sc: SettingsPalette, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, as in an iOS settings list.
    Row(
        Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowLabel(label, sc.primary)
        Spacer(Modifier.weight(1f))
        // With onCheckedChange null the Switch only shows the state, so a tap is handled once, by
        // the row's toggleable.
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun RowDivider(sc: SettingsPalette) {
    // Indented 16 dp to line up with the rows' start padding.
    HorizontalDivider(Modifier.padding(start = 16.dp), color = sc.rowDivider)
}
