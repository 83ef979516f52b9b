/*
 * Drives the Goal tab's live views under Robolectric and checks what they show from the test
 * server's MLB speeds feed and MLS matches feed. launch seeds either two targets on one MLS game
 * or the default seeded goals, which the GoalTargets tests show to be mlb, and then starts the
 * activity. Tests read the UI through has and advance time with waitFor. After changing the
 * server's game data or failure paths, they use nextPoll to wait for a fresh, finished request to
 * a feed path. Each test walks its view in order: first display, player card, batter or roster
 * selection, then server changes and failures, so each step relies on the state the earlier ones
 * left.
 */
package com.dalvilia.n5goal

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The MLB and MLS live views on the Goal tab, fed by the stand-in server's mlb/speeds and mls/matches. */
@RunWith(AndroidJUnit4::class)
class LiveViewsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = TestEnv.tearDown()

    private fun launch(mls: Boolean): Pair<ActivityScenario<MainActivity>, M5ViewModel> {
        val uid = TestEnv.setUp()
        if (mls) {
            TestEnv.server.addGoal(uid, 201, "KXMLSGAME-25JUN01LAFCSEA-LAFC", "kxmlsgame-25jun01lafcsea")
            TestEnv.server.addGoal(uid, 202, "KXMLSGAME-25JUN01LAFCSEA-SEA", "kxmlsgame-25jun01lafcsea")
        } else TestEnv.server.assignSeedGoals(uid)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var vm: M5ViewModel
        scenario.onActivity { vm = ViewModelProvider(it)[M5ViewModel::class.java] }
        // Unlike the GoalTargets launch, this one does not wait for the goals; each test waits for
        // its own first screen text instead.
        return scenario to vm
    }

    /**
     * With substring false, the whole text of a node must match. fetchSemanticsNodes does not
     * assert, so a missing text gives false, not a test failure.
     */
    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Defaults to 30 s. Each poll idles the main looper first, so queued callbacks run before the
     * condition is read.
     */
    private fun waitFor(timeout: Long = 30_000, condition: () -> Boolean) = compose.waitUntil(timeoutMillis = timeout) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Waits for the next poll of [path] that has finished. */
    private fun nextPoll(path: String, done: () -> Boolean) {
        // The count is taken first so that a poll finished before this call cannot satisfy the
        // wait. For example, with 4 earlier requests to the path, the wait needs a fifth request
        // and done() true.
        val before = TestEnv.server.requests.count { it.contains(path) }
        waitFor { TestEnv.server.requests.count { it.contains(path) } > before && done() }
    }

    private fun dismissSheet() {
        // The sheet is dismissed through its drag handle's Dismiss action. Waiting for the handle
        // to vanish keeps the next click from landing on the closing sheet.
        compose.onNodeWithContentDescription("Drag handle").performSemanticsAction(SemanticsActions.Dismiss)
        waitFor { compose.onAllNodesWithContentDescription("Drag handle").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun mlbGameCountRunnersBatterPickerPlayerCardAndFailures() {
        val (scenario, vm) = launch(mls = false)
        scenario.use {
            // Both the batter and the home team must appear before the rest is checked, so the
            // first feed has been fully applied.
            waitFor { has("Aaron Judge") && has("New York Yankees") }
            // Each assertTrue carries its text as the message, so a failure names the missing
            // label.
            listOf("Boston Red Sox", "▲ top 6", "1-2 · 1 out", "Anthony Volpe", "29.0 ft/s", "Brayan Bello", "ERA 3.71 · WHIP 1.28", "Hit 41%", "Threshold 1+", "Kalshi market", "AT BAT")
                .forEach { assertTrue(it, has(it)) }
            // The count's letters show whole.
            listOf("B", "S", "O").forEach { letter ->
                val layouts = mutableListOf<TextLayoutResult>()
                // GetTextLayoutResult adds the letter's text layout to the list. single() fails
                // unless there is exactly one.
                compose.onNodeWithText(letter).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
                // hasVisualOverflow true would mean the letter is clipped by its box.
                assertFalse(letter, layouts.single().hasVisualOverflow)
            }

            // The batter's card: the server's bio and stats.
            compose.onNodeWithText("Aaron Judge").performScrollTo().performClick()
            // The birthplace is awaited first because the card's bio and stats arrive after the
            // click.
            waitFor { has("Born Linden, USA") }
            listOf("#99 · Outfielder", "Bats R / Throws R", "Age 33", "HITTING", ".368", "1.210", "FIELDING", ".989").forEach { assertTrue(it, has(it)) }
            dismissSheet()

            // A pinned batter stays across polls; Auto follows the live batter.
            compose.onNodeWithText("Batter").performScrollTo().performClick()
            waitFor { has("Auto (live)") }
            // The node that has a scroll action and holds Auto (live) is the picker list. It is
            // scrolled until Rafael Devers is composed, so that row can be clicked.
            compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Auto (live)"))).performScrollToNode(hasText("Rafael Devers"))
            compose.onNodeWithText("Rafael Devers").performClick()
            // Auto (live) vanishing shows that the picker has closed after the pin.
            waitFor { has("PINNED BATTER") && !has("Auto (live)") }
            assertTrue(vm.manualMLBSelection)
            // Game 777101 gets a 3-2 count, two outs and Jarren Duran at bat. The next poll must
            // change the count but leave the pinned batter.
            TestEnv.server.updateMlbGame(777101) { g ->
                g.copy(live = g.live!!.copy(balls = 3, outs = 2, batter = MLBBatterInfo(680776, "Jarren Duran", 30.1)))
            }
            // The new count proves this poll has been applied before the pinned batter is checked.
            nextPoll("/api/mlb/speeds") { has("3-2 · 2 outs") }
            assertTrue(has("Rafael Devers") && has("PINNED BATTER"))
            assertFalse(has("Jarren Duran"))
            compose.onNodeWithText("Batter").performScrollTo().performClick()
            waitFor { has("Auto (live)") }
            // Choosing Auto clears manualMLBSelection and shows the batter from the last poll.
            compose.onNodeWithText("Auto (live)").performClick()
            waitFor { has("Jarren Duran") && has("AT BAT") }
            assertFalse(vm.manualMLBSelection)

            // A failed fetch, then a list without the game: the last game stays.
            TestEnv.server.failPaths += "/api/mlb/speeds"
            // Each nextPoll waits for a new request to end with fetchingMLB false. The failed
            // fetch, then the fetch of an empty list, are each fully handled before the final
            // check.
            nextPoll("/api/mlb/speeds") { !vm.fetchingMLB }
            TestEnv.server.failPaths.clear()
            TestEnv.server.mlbGames.clear()
            nextPoll("/api/mlb/speeds") { !vm.fetchingMLB }
            assertTrue(has("New York Yankees") && has("3-2 · 2 outs") && has("Jarren Duran"))
        }
    }

    @Test
    fun mlsScoreStatsRostersEventsPlayerCardAndFailure() {
        val (scenario, vm) = launch(mls = true)
        scenario.use {
            // The score uses an en dash, so a plain hyphen would not match.
            waitFor { has("0 – 1") }
            listOf("SEA", "LAFC", "● LIVE 63'", "22%", "23%", "55%", "Possession", "46.1", "53.9", "Formation 4-2-3-1", "Stefan Frei",
                "Second Half begins LAFC 1, Seattle 0.", "goal · LAFC").forEach { assertTrue(it, has(it)) }
            // The goal text is matched by substring and must be held by exactly two nodes.
            assertTrue(compose.onAllNodesWithText("Goal! LAFC 1, Seattle 0.", substring = true).fetchSemanticsNodes().size == 2)

            // The home roster, and a player's card.
            compose.onNodeWithText("HOME").performScrollTo().performClick()
            waitFor { has("Formation 4-3-3") && has("Denis Bouanga") }
            assertFalse(has("Stefan Frei"))
            compose.onNodeWithText("Denis Bouanga").performScrollTo().performClick()
            waitFor { has("Born Le Mans, France") }
            listOf("#99 · Forward", "Age 30", "GENERAL", "Appearances", "15", "OFFENSIVE", "Goals", "9", "Assists").forEach { assertTrue(it, has(it)) }
            dismissSheet()

            // The next poll moves the score on; a failed fetch keeps the last match.
            TestEnv.server.updateMlsMatch("727100") { it.copy(clock = "70'", home = it.home!!.copy(score = 2)) }
            nextPoll("/api/mls/matches") { has("0 – 2") && has("● LIVE 70'") }
            TestEnv.server.failPaths += "/api/mls/matches"
            nextPoll("/api/mls/matches") { !vm.fetchingMLS }
            assertTrue(has("0 – 2") && has("Possession") && has("Denis Bouanga"))
        }
    }
}
