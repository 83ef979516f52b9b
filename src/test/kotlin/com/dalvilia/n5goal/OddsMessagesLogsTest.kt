/*
 * Checks features that talk to the server while the app runs: odds, pending messages and their
 * reactions, remote event logs and the diagnostic log screen, and how their errors are shown.
 * launch builds an NHL game with two markets and two goal targets carrying odds. It then runs an
 * optional before hook with the user id, starts the activity, and waits for the Goal Lights tab
 * with both targets loaded and named. Tests then change server state (odds, failPaths, rejectLogs,
 * stopping it) and wait on the screen, on the view model's reactError and local log, or on the
 * logs the server recorded.
 */
package com.dalvilia.n5goal

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Odds, server messages and reactions, the remote log and the diagnostic log, from the app's start. */
@RunWith(AndroidJUnit4::class)
class OddsMessagesLogsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = TestEnv.tearDown()

    /**
     * A getter rather than a stored val, so it reads TestEnv.server when used, after launch's
     * setUp, not when the test object is built.
     */
    private val server get() = TestEnv.server

    private fun waitFor(ms: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    /**
     * Only clickable nodes with the text match. performScrollTo throws outside a scrollable
     * container, and runCatching drops that error so the click still runs.
     */
    private fun click(text: String) =
        compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()

    /** Signs in with [attributes], gives the user two NHL goal targets (Bruins 62%, Rangers 38%) and opens the app. */
    private fun launch(vararg attributes: Pair<String, String>, before: (String) -> Unit = {}): Pair<ActivityScenario<MainActivity>, M5ViewModel> {
        // The vararg pairs become the signed-in user's attributes.
        val uid = TestEnv.setUp(attributes = mapOf(*attributes))
        // The two markets share a title, and their yes subtitles give the team names Bruins and
        // Rangers.
        server.addMarket("KXNHLGAME-X-BOS", "Bruins at Rangers", yesSubTitle = "Bruins")
        server.addMarket("KXNHLGAME-X-NYR", "Bruins at Rangers", yesSubTitle = "Rangers")
        server.addGoal(uid, 501, "KXNHLGAME-X-BOS", "kxnhlgame-x", odds = 62)
        server.addGoal(uid, 502, "KXNHLGAME-X-NYR", "kxnhlgame-x", odds = 38)
        // before runs after the goals exist but before the activity starts, so anything it posts
        // is already pending at the app's first fetch.
        before(uid)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: M5ViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[M5ViewModel::class.java] }
        // The ids and names are awaited as well, so the targets, not just the tab, have loaded.
        waitFor { shown("Goal Lights") && vm.goal1Id == 501 && vm.goal2Id == 502 && vm.team1Name == "Bruins" && vm.team2Name == "Rangers" }
        return scenario to vm
    }

    @Test
    fun oddsFollowTheServerAtEachPoll() {
        val (scenario, _) = launch("custom:ShowOddsInApp" to "1")
        scenario.use {
            // The first poll may have run before the targets arrived; the next one (10 s on) shows them.
            waitFor(25_000) { shown("62%") && shown("38%") }
            // New server odds must appear within the next poll.
            server.setOdds(501, 70)
            server.setOdds(502, 30)
            waitFor(15_000) { shown("70%") && shown("30%") }
            // Odds the server can't give are cleared: reopening the tab polls at once.
            server.failPaths += "/api/odds"
            click("Settings"); click("Goal Lights")
            // Bruins being shown confirms the Goal tab is back before the absence of the odds is
            // read.
            waitFor { shown("Bruins") && !shown("70%") && !shown("30%") }
        }
    }

    @Test
    fun pendingMessageShowsAndAReactionRemovesIt() {
        var id = 0
        // The message is posted in before, and its id is kept to read the reaction the server
        // stored.
        val (scenario, vm) = launch { id = server.postMessage(it, "Puck drop in 5 minutes") }
        scenario.use {
            waitFor { shown("Puck drop in 5 minutes") }
            click("👍")
            waitFor { !shown("Puck drop in 5 minutes") }
            // A successful reaction is checked in three places: the server's stored reaction, a
            // null reactError, and an OK line in the local log.
            assertEquals("👍", server.message(id)!!.reaction)
            assertNull(vm.reactError)
            assertTrue(vm.readLocalLog().contains("OK [react]"))
        }
    }

    @Test
    fun remoteLogIsPostedAndTheDiagnosticLogShowsItsLines() {
        val (scenario, vm) = launch("custom:IsDiagnosticEnabled" to "1")
        scenario.use {
            // openapp is logged on start, and its userId must match the view model's user.
            waitFor { server.logs.any { it.type == "openapp" } }
            assertEquals(vm.userId, server.logs.first { it.type == "openapp" }.userId)
            waitFor { vm.readLocalLog().contains("OK [openapp]") }
            click("Settings")
            click("Diagnostic Log")
            // The diagnostic log rows are matched by substring, as the tag is only part of each
            // row.
            waitFor { shown("OK [config]", substring = true) && shown("OK [openapp]", substring = true) }
            click("Close")
            waitFor { !shown("OK [config]", substring = true) }
        }
    }

    @Test
    fun reactionAndLogErrorsAreShown() {
        var id = 0
        val (scenario, vm) = launch { id = server.postMessage(it, "Who scores first?") }
        scenario.use {
            // The speedtest log is awaited too, so start-up logging has reached the server before
            // failures are set up.
            waitFor { shown("Who scores first?") && server.logs.any { it.type == "speedtest" } }
            // A server error keeps the message and shows the error under it.
            server.failPaths += "/api/messages/$id/react"
            click("👍")
            // internal error is the text the failing react request puts under the message.
            waitFor { shown("internal error") }
            assertNull(server.message(id)!!.reaction)
            assertTrue(shown("Who scores first?"))

            // A rejected log post raises the dialog; OK closes it.
            server.failPaths.clear()
            server.rejectLogs = true
            // Tapping the Bruins target sends a goalbutton event, which the server now rejects.
            click("Bruins")
            waitFor { shown("The 'goalbutton' event could not be sent to the server.") }
            assertTrue(shown("Game log unavailable"))
            click("OK")
            waitFor { !shown("Game log unavailable") }
            assertTrue(vm.readLocalLog().contains("FAIL [goalbutton]"))
            // The failure is recorded in the local log, while no goalbutton entry reached the
            // server.
            assertTrue(server.logs.none { it.type == "goalbutton" })

            // No server at all: the connection error shows in place of the earlier one.
            server.rejectLogs = false
            server.stop()
            click("👎")
            // With the server gone, reactError must differ from the earlier internal error and
            // must itself be on screen.
            waitFor { vm.reactError.let { it != null && it != "internal error" && shown(it) } }
            assertTrue(shown("Who scores first?"))
        }
    }
}
