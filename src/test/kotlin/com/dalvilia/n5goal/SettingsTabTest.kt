package com.dalvilia.n5goal

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.dalvilia.n5goal.stubs.StandInServer
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Settings tab from the app's start: sections, speed test, app update, push, network and BLE sticks. */
@RunWith(AndroidJUnit4::class)
class SettingsTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() = TestEnv.tearDown()
    @org.junit.Before fun dbg() { org.robolectric.shadows.ShadowLog.stream = System.out }

    private fun waitFor(ms: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
    private fun shown(text: String, substring: Boolean = false) = compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String, substring: Boolean = false) = waitFor { shown(text, substring) }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private val latency = SemanticsMatcher("latency") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("""\d+\.\d ms""").matches(it.text) } }

    /** Launches MainActivity and waits past the splash to the signed-in tabs. */
    private fun start(): Pair<ActivityScenario<MainActivity>, M5ViewModel> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: M5ViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[M5ViewModel::class.java] }
        waitFor { vm.userSignedIn && shown("Settings") }
        return scenario to vm
    }

    private fun openSettings() {
        compose.onNode(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        waitText("ACCOUNT")
    }

    @Test
    fun sectionsVersionLogRefreshAndSpeedTest() {
        TestEnv.setUp(attributes = mapOf("custom:IsDiagnosticEnabled" to "1", "custom:Team1Name" to "Lions", "custom:Team2Name" to "Tigers"))
        val (scenario, vm) = start()
        scenario.use {
            openSettings()
            waitText(TestEnv.EMAIL)
            for (t in listOf("ACCOUNT", "Lions", "Tigers", "Sign Out", "STICKS", "Stick input", "Volume buttons", "NETWORK",
                    "Speed Test", "MORE", "Diagnostic Log", "Refresh Settings", "INFO", "Version", "1.0", "Delete Account"))
                compose.onNodeWithText(t).performScrollTo().assertIsDisplayed()

            click("Diagnostic Log")
            waitText("OK [config]", substring = true)
            compose.onNodeWithText("Close").performClick()

            val server = TestEnv.server
            click("Speed Test")
            waitFor { compose.onAllNodes(latency).fetchSemanticsNodes().size == 2 }
            compose.onNodeWithText("MAIN").assertIsDisplayed()
            compose.onNodeWithText("KAL").assertIsDisplayed()
            waitFor { server.logs.any { it.type == "speedtest" && it.detail!!.contains(Regex("MAIN: [0-9.]+ ms \\| KAL: [0-9.]+ ms")) } }
            compose.onNodeWithText("Close").performClick()

            // KAL moves to a stopped server; "Refresh Settings" picks that up and the test shows its error.
            val dead = StandInServer.start().also { it.stop() }
            AWSCognitoAuthPlugin.setAttribute(TestEnv.EMAIL, "custom:api_base_url_kal", dead.url + "/kal")
            click("Refresh Settings")
            waitFor { vm.apiBaseUrlKal == dead.url + "/kal" && !vm.loadingSettings }
            click("Speed Test")
            waitFor { server.logs.count { it.type == "speedtest" } == 2 && compose.onAllNodes(latency).fetchSemanticsNodes().size == 1 }
            val kalError = server.logs.last { it.type == "speedtest" }.detail!!.substringAfter("KAL: ")
            assertTrue(kalError, kalError.isNotBlank() && !kalError.endsWith(" ms"))
            compose.onNodeWithText(kalError).assertIsDisplayed()
        }
    }

    @Test
    fun signOutAndDeleteAccountAskFirst() {
        TestEnv.setUp()
        start().first.use {
            openSettings()
            click("Sign Out"); waitText("Sign Out?")
            compose.onNodeWithText("Cancel").performClick()
            waitFor { !shown("Sign Out?") }
            click("Sign Out"); waitText("Sign Out?")
            compose.onNode(hasText("Sign Out") and hasAnyAncestor(isDialog())).performClick()
            waitText("WELCOME BACK")
        }
        Amplify.Auth.signIn(TestEnv.EMAIL, TestEnv.PASSWORD, {}, { throw it })
        start().first.use {
            openSettings()
            click("Delete Account"); waitText("Delete Account?")
            compose.onNodeWithText("Cancel").performClick()
            waitFor { !shown("Delete Account?") }
            click("Delete Account"); waitText("Delete Account?")
            compose.onNodeWithText("Delete").performClick()
            waitText("WELCOME BACK")
        }
        var failed = false
        Amplify.Auth.signIn(TestEnv.EMAIL, TestEnv.PASSWORD, {}, { failed = true })
        assertTrue("the deleted account still signs in", failed)
    }

    @Test
    fun newerVersionPromptsAndCancelSkipsIt() {
        TestEnv.setUp()
        val server = TestEnv.server
        val url = "https://updates.example/n5goal.apk"
        server.versionInfo = AppVersionInfo(versionCode = 2, versionName = "2.0", url = url)
        start().first.use {
            waitText("Version available")
            compose.onNodeWithText("Cancel").performClick()
            waitFor { !shown("Version available") }
            assertEquals("2.0", TestEnv.prefs().getString("update.skippedVersion", null))
        }
        val asked = server.requests.count { it.startsWith("GET /version.json") }
        start().first.use {
            waitFor { server.requests.count { it.startsWith("GET /version.json") } > asked }
            repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            assertTrue(!shown("Version available"))
        }
        server.versionInfo = AppVersionInfo(versionCode = 3, versionName = "2.1", url = url)
        start().first.use {
            waitText("Version available")
            compose.onNodeWithText("Upgrade").performClick()
            val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
            assertEquals(url, intent.dataString)
            waitFor { !shown("Version available") }
        }
    }

    @Test
    fun pushTokenReachesServerAndMessagesNotify_networkChangesShow() {
        val uid = TestEnv.setUp()
        val (scenario, vm) = start()
        scenario.use {
            waitFor { TestEnv.prefs().getString("api.base_url", null) != null }
            val service = Robolectric.setupService(N5MessagingService::class.java)
            service.onNewToken("token-123")
            waitFor { TestEnv.server.pushTokens[uid] == "token-123" }
            service.onMessageReceived(RemoteMessage.Builder("x").addData("title", "T").addData("body", "B").build())
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("n5goal_default", posted.channelId)
            assertEquals("T", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("B", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

            val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
                .filterIsInstance<NetworkMonitorCallback>().last()
            openSettings()
            for ((transport, name) in listOf(NetworkCapabilities.TRANSPORT_WIFI to "wifi", NetworkCapabilities.TRANSPORT_CELLULAR to "cellular")) {
                val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
                callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps)
                waitFor { vm.currentConnectionType == name && shown(name) }
            }
        }
    }

    /** An advertisement with a complete local name, as a stick sends it. */
    private fun advert(name: String): ScanRecord {
        val n = name.toByteArray()
        return ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, (n.size + 1).toByte(), 0x09) + n)
    }

    @Test
    @Suppress("DEPRECATION")
    fun sticksPairBindConnectAndTurnOff() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        TestEnv.setUp()
        val (scenario, vm) = start()
        scenario.use {
            openSettings()
            waitText("Scanning...")
            click("Start pairing")
            waitFor { vm.isPairingMode && shown("Stop pairing") }
            val addr = "AA:BB:CC:00:00:02"
            val device = adapter.getRemoteDevice(addr)
            val seen = ScanResult(device, advert("M5 Stick T2"), -60, 0L)
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen)
            waitText("Stick T2 · T2")
            compose.onNodeWithText("-60 dBm", substring = true).performScrollTo().assertIsDisplayed()
            click("Bind")
            waitFor { vm.pairedT2 == addr && shown("Unpair") && !shown("Stick T2 · T2") }
            click("Stop pairing")
            waitFor { !vm.isPairingMode && shown("Start pairing") }

            // The bound stick is seen again, connected, and reports its battery.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen)
            waitFor { shadowOf(device).bluetoothGatts.isNotEmpty() }
            shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED)
            waitFor { vm.connectedM5Devices.size == 1 && shown("Connected: 1") }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            val gatt = shadowOf(device).bluetoothGatts.first()
            val notify = BluetoothGattCharacteristic(UUID.fromString("12345678-1234-1234-1234-1234567890ac"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            notify.value = byteArrayOf(0x02, 0, 77)
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notify)
            waitText("77%")

            click("Unpair")
            waitFor { vm.pairedT2 == null && !shown("Unpair") }
            click("Stick input")
            waitFor { !vm.useStickInput && shown("Sticks off") && vm.connectedM5Devices.isEmpty() }
            compose.onNodeWithText("Stick input").assertIsOff()
        }
    }
}
