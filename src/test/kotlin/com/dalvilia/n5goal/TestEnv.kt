package com.dalvilia.n5goal

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.dalvilia.n5goal.stubs.StandInServer

/** The harness every test uses: the stand-in server, the sign-in stand-in's account, and the app's prefs. */
object TestEnv {
    const val EMAIL = "fan@example.com"
    const val PASSWORD = "Passw0rd!"
    lateinit var server: StandInServer

    /** Resets the sign-in stand-in, starts a fresh server, points the app's prefs (url.kalshi, url.espn, url.polymarket,
     *  url.appVersion) at it, creates and confirms the account EMAIL/PASSWORD whose attributes point custom:api_base_url /
     *  custom:api_base_url_kal at the server (plus any extra attributes given), and signs it in when signedIn.
     *  Returns the account's user id. Call before launching MainActivity. */
    fun setUp(signedIn: Boolean = true, attributes: Map<String, String> = emptyMap()): String {
        AWSCognitoAuthPlugin.reset()
        // The view-model factory keeps the first test's Application in a static; drop it so this test's
        // M5ViewModel gets this test's Application (and so its prefs and files).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        if (::server.isInitialized) server.stop()
        server = StandInServer.start()
        val base = server.url
        prefs().edit().clear()
            .putString("url.kalshi", "$base/kalshi").putString("url.espn", "$base/espn")
            .putString("url.polymarket", "$base/poly").putString("url.appVersion", "$base/version.json").commit()
        val options = AuthSignUpOptions.builder().build()
        val userId = await { ok, err -> Amplify.Auth.signUp(EMAIL, PASSWORD, options, ok, err) }.userId!!
        (mapOf("custom:api_base_url" to "$base/api", "custom:api_base_url_kal" to "$base/kal") + attributes)
            .forEach { (k, v) -> AWSCognitoAuthPlugin.setAttribute(EMAIL, k, v) }
        val code = AWSCognitoAuthPlugin.lastCode(EMAIL) ?: error("no sign-up code for $EMAIL")
        await { ok, err -> Amplify.Auth.confirmSignUp(EMAIL, code, ok, err) }
        if (signedIn) await { ok, err -> Amplify.Auth.signIn(EMAIL, PASSWORD, ok, err) }
        return userId
    }

    /** Stops the server and signs out (forgetting every account). */
    fun tearDown() {
        if (::server.isInitialized) server.stop()
        AWSCognitoAuthPlugin.reset()
    }

    /** The app's "n5goal" prefs. */
    fun prefs(): SharedPreferences =
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("n5goal", Context.MODE_PRIVATE)

    /** Runs an Amplify call (the stand-in answers at once) and returns its result, or throws its error. */
    private fun <T : Any> await(call: (Consumer<T>, Consumer<AuthException>) -> Unit): T {
        var result: T? = null
        var failure: AuthException? = null
        call({ result = it }, { failure = it })
        failure?.let { throw it }
        return result ?: error("the sign-in stand-in gave no answer")
    }
}
