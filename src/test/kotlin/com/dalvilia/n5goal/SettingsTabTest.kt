/*
 * Covers the Settings tab and services started with the app: section labels, the diagnostic log,
 * the speed test against the MAIN and KAL servers, refreshing remote settings, the app update
 * prompt, push tokens and notifications, and connection type tracking. Each test calls
 * TestEnv.setUp itself with its own attributes or server data, then calls start. start launches
 * MainActivity and waits until the user is signed in and the tabs show. The helpers read the
 * Compose tree without asserting, so waitFor can poll them. latencies counts the nodes that show a
 * timing.
 */
package com.dalvilia.n5goal

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dalvilia.n5goal.stubs.StandInServer
import com.google.firebase.messaging.RemoteMessage
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The Settings tab from the app's start: sections, speed test, app update, push, network, BLE sticks. */
@RunWith(AndroidJUnit4::class)
class SettingsTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so the Application is looked up when used during the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    @After fun tearDown() = TestEnv.tearDown()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    private fun shown(text: String, sub: Boolean = false) = compose.onAllNodes(hasText(text, sub)).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String, sub: Boolean = false) = waitFor { shown(text, sub) }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Counts nodes with any text entry made of digits, a dot, one digit and " ms". For example,
     * "12.3 ms" matches but "12 ms" does not. Both servers answering gives 2; one failing gives 1.
     */
    private fun latencies() = compose.onAllNodes(SemanticsMatcher("latency") { n ->
        n.config.getOrNull(Text).orEmpty().any { Regex("""\d+\.\d ms""").matches(it.text) } }).fetchSemanticsNodes().size

    /** Launches MainActivity and waits past the splash to the signed-in tabs. */
    private fun start(): Pair<ActivityScenario<MainActivity>, M5ViewModel> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: M5ViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[M5ViewModel::class.java] }
        // userSignedIn alone is not enough; Settings being on screen means the tabs are up.
        waitFor { vm.userSignedIn && shown("Settings") }
        return scenario to vm
    }

    private fun openSettings() {
        // Only the node with Role.Tab matches, so other nodes with the text "Settings" are not
        // clicked.
        compose.onNode(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        waitText("ACCOUNT")
    }

    @Test
    fun sectionsLogRefreshAndSpeedTest() {
        // The team-name attributes are what the tab must show as Lions and Tigers.
        TestEnv.setUp(attributes = mapOf("custom:IsDiagnosticEnabled" to "1", "custom:Team1Name" to "Lions", "custom:Team2Name" to "Tigers"))
        val (scenario, vm) = start()
        scenario.use {
            openSettings()
            waitText(TestEnv.EMAIL)
            for (t in listOf("Lions", "Tigers", "STICKS", "Stick input", "NETWORK", "MORE", "INFO", "Version", "1.0", "Delete Account"))
                // Each label is scrolled into view before it is checked for display.
                compose.onNodeWithText(t).performScrollTo().assertIsDisplayed()
            click("Diagnostic Log")
            waitText("OK [config]", sub = true)
            compose.onNodeWithText("Close").performClick()

            // The Goal tab's pings log "speedtest" too; the Settings test's entries name their screen.
            fun tested() = TestEnv.server.logs.filter { it.type == "speedtest" && it.detail!!.startsWith("Screen: Settings") }
            click("Speed Test")
            // Two latencies mean both MAIN and KAL answered. Exactly one Settings entry means this
            // run wrote it.
            waitFor { latencies() == 2 && tested().size == 1 }
            compose.onNodeWithText("MAIN").assertIsDisplayed()
            compose.onNodeWithText("KAL").assertIsDisplayed()
            assertTrue(tested().last().detail!!.contains(Regex("MAIN: [0-9.]+ ms \\| KAL: [0-9.]+ ms")))
            compose.onNodeWithText("Close").performClick()

            // KAL moves to a stopped server; "Refresh Settings" picks that up and the test shows its error.
            val dead = StandInServer.start().also { it.stop() }
            // Changing the attribute alone does nothing in the app until Refresh Settings reloads
            // the remote settings.
            AWSCognitoAuthPlugin.setAttribute(TestEnv.EMAIL, "custom:api_base_url_kal", dead.url + "/kal")
            click("Refresh Settings")
            waitFor { vm.apiBaseUrlKal == dead.url + "/kal" && !vm.loadingSettings }
            click("Speed Test")
            // Now only MAIN shows a latency, and the second Settings entry holds KAL's error.
            waitFor { tested().size == 2 && latencies() == 1 }
            // The text after "KAL: " is the error. It must be non-blank, must not be a timing, and
            // must be shown on screen.
            val kalError = tested().last().detail!!.substringAfter("KAL: ")
            assertTrue(kalError, kalError.isNotBlank() && !kalError.endsWith(" ms"))
            compose.onNodeWithText(kalError).assertIsDisplayed()
        }
    }

    @Test
    fun newerVersionPromptsAndCancelSkipsIt() {
        TestEnv.setUp()
        val server = TestEnv.server
        val url = "https://updates.example/n5goal.apk"
        // The server offers versionCode 2, above the 1.0 the Settings tab shows, so the app
        // prompts.
        server.versionInfo = AppVersionInfo(versionCode = 2, versionName = "2.0", url = url)
        start().first.use {
            waitText("Version available")
            compose.onNodeWithText("Cancel").performClick()
            // Cancel stores the offered versionName under update.skippedVersion.
            assertEquals("2.0", TestEnv.prefs().getString("update.skippedVersion", null))
        }
        // Counting version checks lets the second launch wait for its own check.
        val asked = server.requests.count { it.startsWith("GET /version.json") }
        start().first.use {
            waitFor { server.requests.count { it.startsWith("GET /version.json") } > asked }
            // Absence cannot be awaited, so after the check the looper is idled ten times over
            // about a second before confirming that no prompt appeared.
            repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            assertTrue(!shown("Version available"))
        }
        // The version name 2.1 differs from the skipped 2.0, so the prompt returns.
        server.versionInfo = AppVersionInfo(versionCode = 3, versionName = "2.1", url = url)
        start().first.use {
            waitText("Version available")
            compose.onNodeWithText("Upgrade").performClick()
            // Started activities are drained until the VIEW intent, skipping any others. Its data
            // must be the update URL.
            val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun pushTokenAndNotification_networkChange() {
        val uid = TestEnv.setUp()
        val (scenario, vm) = start()
        scenario.use {
            // The service is created only once the API base URL is in prefs. The token is then
            // expected on the server under this uid.
            waitFor { TestEnv.prefs().getString("api.base_url", null) != null }
            val service = Robolectric.setupService(N5MessagingService::class.java)
            service.onNewToken("token-123")
            waitFor { TestEnv.server.pushTokens[uid] == "token-123" }
            service.onMessageReceived(RemoteMessage.Builder("x").addData("title", "T").addData("body", "B").build())
            // single() demands exactly one posted notification.
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("n5goal_default", posted.channelId)
            assertEquals(listOf("T", "B"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { posted.extras.getCharSequence(it).toString() })

            // Takes the most recently registered NetworkMonitorCallback from the shadow
            // ConnectivityManager.
            val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.filterIsInstance<NetworkMonitorCallback>().last()
            openSettings()
            for ((transport, name) in listOf(TRANSPORT_WIFI to "wifi", TRANSPORT_CELLULAR to "cellular")) {
                // Each pass builds capabilities with one transport and calls the callback
                // directly. The view model's connection type and the Settings text must become
                // wifi, then cellular.
                val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
                callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), caps)
                waitFor { vm.currentConnectionType == name && shown(name) }
            }
        }
    }
}
