/*
 * Walks the account flows end to end through the sign-in screens: sign-in plus a later launch that
 * skips it, registration with a code, password reset, sign-out and deletion, and the error banner.
 * Text fields are addressed by their index among nodes with a set-text action, and buttons by text
 * plus click action. Codes are read from AWSCognitoAuthPlugin.lastCode after the screen asks for
 * one. Most tests prepare a user through TestEnv, while registration resets the auth plugin
 * instead.
 */
package com.dalvilia.n5goal

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dalvilia.n5goal.TestEnv.EMAIL
import com.dalvilia.n5goal.TestEnv.PASSWORD
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 1 to 5: start routing, sign in, register and verify, reset password, sign out and delete. */
@RunWith(AndroidJUnit4::class)
class SignInJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = TestEnv.tearDown()

    /**
     * Waits for any node with the exact text. Unlike the other suites, it does not idle the main
     * looper.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** Types into the screen's text field number [field]: 0 is Email, then the fields below it. */
    private fun type(field: Int, value: String) = compose.onAllNodes(hasSetTextAction())[field].performTextReplacement(value)
    /**
     * Only clickable nodes match. A scroll error outside a scrollable container is dropped, so the
     * click still runs.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    private fun signIn(email: String, password: String) {
        type(0, email); type(1, password); click("Sign In")
    }

    @Test
    fun signInShowsMainTabsAndASecondLaunchSkipsTheSignIn() {
        // signedIn = false leaves the account in place but signed out, so the launch lands on
        // WELCOME BACK.
        val userId = TestEnv.setUp(signedIn = false)
        launch().use { waitFor("WELCOME BACK"); signIn(EMAIL, PASSWORD); waitFor("Goal Lights") }
        // The signin log must carry this user's id and the email in its fields.
        compose.waitUntil(15_000) { TestEnv.server.logs.any { it.type == "signin" && it.userId == userId && it.fields["email"] == EMAIL } }
        // The second launch goes straight to Goal Lights without the sign-in screen.
        launch().use { waitFor("Goal Lights") }
    }

    @Test
    fun registerThenVerifyWithTheCode() {
        // Resets the auth plugin so the new address is not yet registered.
        AWSCognitoAuthPlugin.reset()
        launch().use {
            waitFor("WELCOME BACK")
            click("Register")
            // On the register form, field 0 is the email and field 1 the password. The code field
            // then appears as field 2.
            type(0, "new@example.com"); type(1, "N3w-Passw0rd")
            // The first Register click opens the form; this one submits it.
            click("Register")
            waitFor("VERIFY ACCOUNT")
            type(2, AWSCognitoAuthPlugin.lastCode("new@example.com")!!)
            click("Verify Account")
            waitFor("Success! Please sign in.")
            // The lower-case Sign in link differs from the Sign In button.
            click("Sign in")
            signIn("new@example.com", "N3w-Passw0rd")
            waitFor("Goal Lights")
        }
    }

    @Test
    fun resetPasswordThenSignInWithTheNewOne() {
        TestEnv.setUp(signedIn = false)
        launch().use {
            waitFor("WELCOME BACK")
            click("Forgot Password?")
            // On the reset screen, field 0 is the email, field 1 the code and field 2 the new
            // password.
            type(0, EMAIL)
            click("Send Reset Code")
            waitFor("Code sent to $EMAIL")
            type(1, AWSCognitoAuthPlugin.lastCode(EMAIL)!!)
            type(2, "Chang3d-Pass")
            click("Confirm New Password")
            waitFor("Password changed.")
            signIn(EMAIL, "Chang3d-Pass")
            waitFor("Goal Lights")
        }
    }

    @Test
    fun signOutAndDeleteAccountReturnToSignIn() {
        TestEnv.setUp()
        launch().use {
            waitFor("Goal Lights")
            click("Settings")
            click("Sign Out")
            waitFor("Sign Out?")
            // The dialog's confirm button is the second Sign Out node, after the Settings row.
            compose.onAllNodesWithText("Sign Out")[1].performClick()
            waitFor("WELCOME BACK")
            signIn(EMAIL, PASSWORD)
            waitFor("Goal Lights")
            click("Settings")
            click("Delete Account")
            waitFor("Delete Account?")
            click("Delete")
            waitFor("WELCOME BACK")
            signIn(EMAIL, PASSWORD)
            // Signing in again after deletion must fail because the account is gone.
            waitFor("User does not exist.")
        }
    }

    @Test
    fun errorsShowInTheBanner() {
        TestEnv.setUp(signedIn = false)
        launch().use {
            waitFor("WELCOME BACK")
            signIn(EMAIL, "wrong-password")
            waitFor("Incorrect username or password.")
            type(0, "not-an-email")
            click("Sign In")
            waitFor("Please enter a valid email address.")
            click("Register")
            type(0, "other@example.com")
            click("Register")
            waitFor("VERIFY ACCOUNT")
            // A code other than the issued one must be rejected with the banner message.
            type(2, "000000")
            click("Verify Account")
            waitFor("Invalid verification code provided, please try again.")
        }
    }
}
