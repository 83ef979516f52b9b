/*
 * Drives the app's BLE goal-stick handling end to end under Robolectric: the test plays the sticks
 * by injecting scan results, GATT services, connections and notifications through the Bluetooth
 * shadows, while TestEnv's server records the goal executions the app sends. start seeds two goal
 * markets, optionally binds sticks in prefs, launches MainActivity and waits until the view model
 * has loaded. For each stick, advertise, link and notify must run in that order, because link
 * needs the BluetoothGatt the app created after seeing the advertisement. link wraps the app's
 * GATT callback so that every characteristic write lands in writes, which the colour, team and
 * latency checks read. Time moves through the main looper, except for the 2 s warm-ups, which need
 * real sleeping.
 */
package com.dalvilia.n5goal

import android.Manifest.permission.*
import android.app.Application
import android.bluetooth.*
import android.bluetooth.BluetoothGattCharacteristic.*
import android.bluetooth.le.*
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.*
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.*
import androidx.test.core.app.*
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.UUID
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The BLE sticks job; Robolectric's Bluetooth shadows are the radio, the test plays the sticks. */
@RunWith(AndroidJUnit4::class)
@Suppress("DEPRECATION")
class SticksTest {
    /**
     * Empty rule: ActivityScenario launches the activity, and the rule is only used to find nodes
     * and to wait.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * A getter, because TestEnv.setUp (called from start) replaces the server in every test.
     */
    private val server get() = TestEnv.server
    /** Writes each stick got: "cc:rrbbgg", "dd:team", "ee:latency". */
    private val writes = mutableMapOf<String, MutableList<String>>()
    /**
     * a1 and a2 serve as the T1 and T2 sticks; a3 is a device that is never bound.
     */
    private val a1 = "AA:BB:CC:00:00:01"; private val a2 = "AA:BB:CC:00:00:02"; private val a3 = "AA:BB:CC:00:00:03"

    @After fun tearDown() = TestEnv.tearDown()

    /** BleManager's 2 s warm-ups use System.currentTimeMillis, which Robolectric leaves real in app code. */
    private fun warmup() = Thread.sleep(2_100)
    /**
     * Runs main-looper tasks that fall due within ms of shadow time; this does not move
     * System.currentTimeMillis, which is why warmup sleeps instead.
     */
    private fun step(ms: Long) = looper.idleFor(Duration.ofMillis(ms))
    /**
     * Polls cond for up to 15 s, idling the looper by stepMs before each check so that delayed app
     * tasks can fire; with the default 0, it runs only tasks that are already due.
     */
    private fun waitFor(stepMs: Long = 0, cond: () -> Boolean) = compose.waitUntil(15_000) { step(stepMs); cond() }
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the node into view first when it sits in a scrollable container; runCatching
     * swallows the error performScrollTo raises when there is none.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Searches the app's log output under the N5Goal tag; the tests use it to see that a press or
     * battery report was dropped during a warm-up.
     */
    private fun logged(part: String) = ShadowLog.getLogsForTag("N5Goal").any { it.msg.contains(part) }
    private fun uuid(s: String) = UUID.fromString(s)
    /**
     * The most recent GATT client the app opened for addr, or null if the app never called
     * connectGatt for that device.
     */
    private fun gattOf(addr: String) = shadowOf(adapter.getRemoteDevice(addr)).bluetoothGatts.lastOrNull()
    /**
     * Matching on the Tab role keeps any other "Settings" text from being clicked.
     */
    private fun openSettings() =
        compose.onNode(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

    /** Radio on, BLE allowed, goal targets 201 TOR Maple Leafs / 202 Boston, sticks [t1]/[t2] bound earlier. */
    private fun start(t1: String? = null, t2: String? = null): Pair<ActivityScenario<MainActivity>, M5ViewModel> {
        // Without these grants, the app's scan and connect calls would be refused.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        shadowOf(adapter).setEnabled(true)
        val uid = TestEnv.setUp()
        // Goal 201 belongs to team 1 and goal 202 to team 2, as the execute assertions show ("api
        // 201 1 ...", "api 202 2 ...").
        for ((id, team) in listOf(201 to "TOR Maple Leafs", 202 to "Boston")) {
            server.addMarket("KXNHLGAME-X-$id", "Toronto vs Boston", yesSubTitle = team)
            server.addGoal(uid, id, "KXNHLGAME-X-$id", "kxnhlgame-x")
        }
        // Both keys are written even when one address is null; SharedPreferences treats putString
        // with null as removing that key.
        if (t1 != null || t2 != null) TestEnv.prefs().edit().putBoolean("ble.pairingEnabled", true)
            .putString("ble.pairedT1", t1).putString("ble.pairedT2", t2).commit()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: M5ViewModel
        // This returns the same M5ViewModel instance the activity holds, so the test sees its live
        // state.
        scenario.onActivity { vm = ViewModelProvider(it)[M5ViewModel::class.java] }
        // Colours must already be loaded ([espn_colors] in the local log), because the colour
        // writes checked later depend on them.
        waitFor { vm.team2Name == "Boston" && !vm.fetchingGoals && vm.readLocalLog().contains("[espn_colors]") && shown("Goal Lights") }
        return scenario to vm
    }

    /** A stick's advertisement (complete local name) reaching the app's scan. */
    private fun advertise(addr: String, name: String, rssi: Int = -60) {
        val n = name.toByteArray()
        // Raw advertising data: a flags structure of length 2 and type 1, then a structure whose
        // length byte counts its type byte (9) plus the name; "M5 Stick T1" is 11 bytes, so its
        // length byte is 12.
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, (n.size + 1).toByte(), 9) + n)
        // single() fails unless exactly one scan is registered, so this also asserts that the app
        // is scanning.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(addr), record, rssi, 0L))
    }

    /** The stick behind the app's connectGatt: its service (notify + CCCD, write), then the link comes up. */
    private fun link(addr: String): BluetoothGatt {
        // The !! fails if the app has not yet called connectGatt for addr, so the stick must have
        // been advertised and accepted first.
        val gatt = gattOf(addr)!!
        val svc = BluetoothGattService(uuid(M5UUIDs.service), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // 0x2902 is the standard Client Characteristic Configuration Descriptor, which the app
        // writes to turn on notifications (checked through latestWrittenBytes).
        svc.addCharacteristic(BluetoothGattCharacteristic(uuid(M5UUIDs.charNotify), PROPERTY_NOTIFY, 0)
            .apply { addDescriptor(BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), PERMISSION_WRITE)) })
        svc.addCharacteristic(BluetoothGattCharacteristic(uuid(M5UUIDs.charTotal), PROPERTY_WRITE, PERMISSION_WRITE))
        val sg = shadowOf(gatt)
        sg.addDiscoverableService(svc)
        val cb = sg.gattCallback
        // Replaces the app's callback with one that forwards to it, so characteristic writes can
        // be recorded before the app sees their result.
        sg.gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = cb.onConnectionStateChange(g, s, n)
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = cb.onServicesDiscovered(g, s)
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = cb.onCharacteristicChanged(g, c)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                // The first byte is the command and the rest its payload; 0xCC payloads are kept
                // as hex and all others as text, so the bytes CC 00 5B 20 become "cc:005b20".
                val v = c.value; val rest = v.copyOfRange(1, v.size)
                writes.getOrPut(addr) { mutableListOf() } += "%02x:".format(v[0]) +
                    if (v[0] == 0xCC.toByte()) rest.joinToString("") { "%02x".format(it) } else String(rest)
                cb.onCharacteristicWrite(g, c, s)
            }
        }
        // Reports the link as up; idling the looper then lets the app discover the service added
        // above and start its writes.
        sg.notifyConnection(addr)
        looper.idle()
        return gatt
    }

    /**
     * True while the app has a scan callback registered.
     */
    private fun scanning() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isNotEmpty()

    /** Both bound sticks advertise (ending the window at once) and are linked. */
    private fun linkBoth(t2Name: String = "M5 Stick T2"): List<BluetoothGatt> {
        // With both bound sticks seen, the scan window ends early; step(300) gives the app time to
        // call connectGatt for both, which link requires.
        advertise(a1, "M5 Stick T1"); advertise(a2, t2Name)
        step(300)
        return listOf(link(a1), link(a2))
    }

    /**
     * Bytes are passed as Ints so that values above 127 can be written as plain literals; they are
     * delivered through the current (wrapping) callback.
     */
    private fun notify(gatt: BluetoothGatt, vararg bytes: Int) {
        val c = gatt.services.single().getCharacteristic(uuid(M5UUIDs.charNotify))
        c.value = ByteArray(bytes.size) { bytes[it].toByte() }
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c)
        looper.idle()
    }

    @Test
    fun pairAndBindThenTheBoundStickConnectsAfterTheWindowWithItsBattery() {
        val (scenario, vm) = start()
        scenario.use {
            openSettings()
            waitFor { shown("Scanning...") }
            click("Start pairing")
            waitFor { vm.isPairingMode && shown("Stop pairing") }
            // a2 reports twice (-60, then -80), and "Headphones" does not look like a stick.
            advertise(a2, "M5 Stick T2", -60); advertise(a1, "M5 Stick T1", -70); advertise(a3, "Headphones")
            advertise(a2, "M5 Stick T2", -80)
            // The expected -65 dBm comes from how the app combines a2's two readings, -60 and -80.
            waitFor { shown("Stick T1 · T1") && shown("Stick T2 · T2") && shown("$a2  -65 dBm") }
            // a1 comes before a2 even though a2 was seen first, and a3 is absent.
            assertEquals(listOf(a1, a2), vm.discoveredSticks.map { it.id })
            compose.onAllNodes(hasText("Bind") and hasClickAction())[0].performScrollTo().performClick()
            waitFor { vm.pairedT1 == a1 && !shown("Stick T1 · T1") }
            click("Bind")
            waitFor { vm.pairedT2 == a2 && vm.pairingEnabled && vm.discoveredSticks.isEmpty() && shown(a2) }
            click("Stop pairing")
            waitFor { !vm.isPairingMode && shown("Start pairing") }

            // T2 and an unbound stick advertise; with T1 away the window runs its full 2.5 s.
            advertise(a2, "M5 Stick T2"); advertise(a3, "M5 Stick T1")
            // With T1 absent the window lasts 2.5 s, so at 2.0 s nothing is connected yet.
            step(2_000)
            assertNull(gattOf(a2))
            step(600)
            // a3 advertises the T1 name but is not bound, so it never gets a connection, while a2
            // does, which link(a2) relies on.
            assertNull(gattOf(a3))
            val gatt = link(a2)
            waitFor { vm.connectedM5Devices.map { it.name to it.battery } == listOf("Stick T2" to null) && shown("Connected: 1") }
            // Command 0x02 carries the battery level in its third byte; 55 arrives inside the
            // warm-up and is dropped.
            notify(gatt, 0x02, 0, 55)
            assertTrue(logged("warmup connect") && vm.connectedM5Devices.single().battery == null)
            warmup(); notify(gatt, 0x02, 0, 77)
            waitFor { shown("77%") }
            // Index 1 is T2's Unpair button; unpairing T2 must leave T1 bound.
            compose.onAllNodes(hasText("Unpair") and hasClickAction())[1].performScrollTo().performClick()
            waitFor { vm.pairedT2 == null && vm.pairedT1 == a1 }
        }
    }

    @Test
    fun pressesSendTheGoalOfTheStickTeamAfterTheWarmups() {
        val (scenario, vm) = start(a1, a2)
        scenario.use {
            val (g1, g2) = linkBoth()
            val sent = { server.executes.map { "${it.prefix} ${it.goalId} ${it.team} ${it.source}" } }
            // This first press falls inside the connect warm-up and is only logged.
            notify(g2, 0x01, 0)
            assertTrue(logged("warmup connect") && !vm.lastResponseFromStick)
            warmup()
            notify(g2, 0x01, 0)
            waitFor { sent().size == 2 && vm.lastServerResponse == "Goal registered" && shown("Goal registered") }
            // Each press goes to both the api and kal backends, whose URLs TestEnv puts in the
            // account attributes.
            assertEquals(setOf("api 202 2 Stick T2 (Boston)", "kal 202 2 Stick T2 (Boston)"), sent().toSet())
            notify(g1, 0x01, 0)
            waitFor { sent().size == 4 }
            assertEquals(setOf("api 201 1 Stick T1 (TOR Maple Leafs)", "kal 201 1 Stick T1 (TOR Maple Leafs)"), sent().drop(2).toSet())

            // Back in the foreground, presses are dropped for 2 s again.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            notify(g1, 0x01, 0)
            assertTrue(logged("warmup foreground") && sent().size == 4)
            warmup()
            notify(g1, 0x01, 0)
            waitFor { sent().size == 6 }
        }
    }

    @Test
    fun withStickInputOffNothingIsSent() {
        val (scenario, vm) = start(t2 = a2)
        scenario.use {
            advertise(a2, "M5 Stick T2")
            looper.idle()
            val gatt = link(a2)
            warmup()
            openSettings()
            waitFor { shown("Connected: 1") }
            // Turning stick input off must close the link and stop scanning.
            click("Stick input")
            waitFor { !vm.useStickInput && shown("Sticks off") && vm.connectedM5Devices.isEmpty() }
            assertTrue(shadowOf(gatt).isClosed && shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
            // Both a press (0x01) and a 0x03 notification arrive after shutdown; the assertion
            // below requires that nothing is sent and nothing is logged as dropped.
            notify(gatt, 0x01, 0); notify(gatt, 0x03, 0)
            Thread.sleep(500); looper.idle()
            assertTrue(server.executes.isEmpty() && !vm.lastResponseFromStick && !logged("отброшен") && vm.statusMessage == "Sticks off")
            click("Stick input")
            waitFor { vm.useStickInput && shown("Scanning...") && shadowOf(adapter.bluetoothLeScanner).scanCallbacks.size == 1 }
        }
    }

    @Test
    fun colourTeamNameAndLatencyReachTheSticks() {
        val (scenario, vm) = start(a1, a2)
        scenario.use {
            // The latency the sticks receive ("ee:" plus this value) must equal what the app
            // shows, so the test waits for the first ping.
            waitFor { vm.lastPingLatency.endsWith(" ms") }
            val ping = "ee:" + vm.lastPingLatency
            val (g1) = linkBoth()
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g1).latestWrittenBytes)
            // Gives the app time to send its queued writes, in order: colour, team name, latency.
            step(1_200)
            assertEquals(listOf("cc:005b20", "dd:TOR Maple Leafs", ping), writes[a1])
            assertEquals(listOf("cc:ff1cb8", "dd:Boston", ping), writes[a2])

            // T2's team changes on the server; opening Settings refreshes and pushes it to the T2 stick, not to T1.
            server.addMarket("KXNHLGAME-X-202", "Toronto vs Montreal", yesSubTitle = "MTL Canadiens")
            openSettings()
            // Stepping 50 ms on each poll lets the app's delayed refresh and pushes run.
            waitFor(50) { vm.team2Name == "MTL Canadiens" && writes[a2]!!.containsAll(listOf("cc:af2d1e", "dd:MTL Canadiens")) }
            assertTrue(writes[a1]!!.none { "MTL" in it || "af2d1e" in it })
        }
    }

    @Test
    fun aStickSwitchedOnAfterAnEmptyWindowStillConnects() {
        val (scenario, vm) = start()
        scenario.use {
            waitFor { vm.statusMessage == "Scanning..." && scanning() }
            // An empty 2.6 s window must not stop the scan; the stick that appears afterwards is
            // linked after the next window.
            step(2_600)
            assertTrue(scanning())
            advertise(a1, "M5 Stick T1")
            step(2_600)
            link(a1)
            waitFor { vm.connectedM5Devices.map { it.name } == listOf("Stick T1") && vm.statusMessage == "Connected: 1" }
        }
    }

    @Test
    fun aStick2NamedStickGetsAndSendsTeam2() {
        val (scenario, _) = start(a1, a2)
        scenario.use {
            // A stick named "M5 Stick2" is still treated as T2, so it receives Boston's colour and
            // team.
            val (_, g2) = linkBoth("M5 Stick2")
            step(1_200)
            assertEquals(listOf("cc:ff1cb8", "dd:Boston"), writes[a2]!!.take(2))
            warmup(); notify(g2, 0x01, 0)
            waitFor { server.executes.any { it.prefix == "api" && it.goalId == 202 && it.team == 2 && it.source == "Stick T2 (Boston)" } }
        }
    }

    @Test
    fun closingTheAppReleasesTheSticksAndTheRadioWatch() {
        val (scenario, _) = start(t2 = a2)
        advertise(a2, "M5 Stick T2")
        looper.idle()
        val gatt = link(a2)
        // Closing the activity must close the GATT link.
        scenario.close()
        assertTrue(shadowOf(gatt).isClosed)
        // A Bluetooth-on broadcast after closing must not restart scanning, which shows the app no
        // longer reacts to adapter state changes.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        looper.idle()
        assertFalse(scanning())
    }
}
