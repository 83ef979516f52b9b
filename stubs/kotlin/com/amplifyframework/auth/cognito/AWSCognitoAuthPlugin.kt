// Stand-in for the Cognito sign-in service (AWS Cognito through Amplify's auth plugin), which cannot be reached
// here: it keeps accounts in memory (shared by every instance within one JVM) and implements only the calls
// the app makes - sign-up with a confirmation code, sign-in, session/current user, user attributes, password
// reset, sign-out and account deletion. Codes are logged (tag "AuthStandIn") and readable via lastCode(...).
// Every other member fails plainly with "Not supported by the sign-in stand-in".
package com.amplifyframework.auth.cognito

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.amplifyframework.auth.AuthCodeDeliveryDetails
import com.amplifyframework.auth.AuthDevice
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.AuthPlugin
import com.amplifyframework.auth.AuthProvider
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthUser
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.AuthUserAttributeKey
import com.amplifyframework.auth.options.AuthConfirmResetPasswordOptions
import com.amplifyframework.auth.options.AuthConfirmSignInOptions
import com.amplifyframework.auth.options.AuthConfirmSignUpOptions
import com.amplifyframework.auth.options.AuthFetchSessionOptions
import com.amplifyframework.auth.options.AuthResendSignUpCodeOptions
import com.amplifyframework.auth.options.AuthResendUserAttributeConfirmationCodeOptions
import com.amplifyframework.auth.options.AuthResetPasswordOptions
import com.amplifyframework.auth.options.AuthSignInOptions
import com.amplifyframework.auth.options.AuthSignOutOptions
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.options.AuthUpdateUserAttributeOptions
import com.amplifyframework.auth.options.AuthUpdateUserAttributesOptions
import com.amplifyframework.auth.options.AuthWebUISignInOptions
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.AuthSignOutResult
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.auth.result.AuthUpdateAttributeResult
import com.amplifyframework.auth.result.step.AuthNextResetPasswordStep
import com.amplifyframework.auth.result.step.AuthNextSignInStep
import com.amplifyframework.auth.result.step.AuthNextSignUpStep
import com.amplifyframework.auth.result.step.AuthResetPasswordStep
import com.amplifyframework.auth.result.step.AuthSignInStep
import com.amplifyframework.auth.result.step.AuthSignUpStep
import com.amplifyframework.core.Action
import com.amplifyframework.core.Consumer
import org.json.JSONObject
import java.security.SecureRandom
import java.util.UUID

class AWSCognitoAuthPlugin : AuthPlugin<Void>() {

    private class Account(val userId: String, val username: String, var password: String) {
        var confirmed = false
        var signUpCode: String? = null
        var resetCode: String? = null
        val attributes = LinkedHashMap<String, String>()
    }

    companion object {
        private const val TAG = "AuthStandIn"
        private val lock = Any()
        private val random = SecureRandom()
        private val accounts = LinkedHashMap<String, Account>()   // key: normalised username (trimmed, lower case)
        private var signedIn: String? = null                       // key of the signed-in account
        private var defaultAttributes: Map<String, String> = emptyMap() // from the last configure(...)

        private fun key(username: String) = username.trim().lowercase()

        /** The pending password-reset code of [username], else its pending sign-up code, else null. */
        @JvmStatic fun lastCode(username: String): String? =
            synchronized(lock) { accounts[key(username)]?.let { it.resetCode ?: it.signUpCode } }

        /** Sets a user attribute (e.g. "custom:IsAdmin") of an existing account. */
        @JvmStatic fun setAttribute(username: String, key: String, value: String) = synchronized(lock) {
            val account = accounts[key(username)] ?: throw IllegalArgumentException("No account for $username")
            account.attributes[key] = value
        }

        /** Forgets every account and signs out. */
        @JvmStatic fun reset() = synchronized(lock) { accounts.clear(); signedIn = null }
    }

    override fun getPluginKey(): String = "awsCognitoAuthPlugin"
    /**
     * Returns null here, whereas the real plugin hands out its underlying Cognito clients.
     */
    override fun getEscapeHatch(): Void? = null
    override fun getVersion(): String = "2.21.1-standin"

    /**
     * Accepts any configuration, even null, and reads only an optional defaultAttributes object;
     * the pool and client settings the real plugin requires are never checked, and the context is
     * ignored.
     */
    override fun configure(pluginConfiguration: JSONObject?, context: Context) {
        val defaults = LinkedHashMap<String, String>()
        pluginConfiguration?.optJSONObject("defaultAttributes")?.let { o ->
            o.keys().forEach { k -> defaults[k] = o.optString(k, "") }
        }
        synchronized(lock) { defaultAttributes = defaults }
    }

    // ---- helpers ----------------------------------------------------------------------------------------------
    private fun fail(message: String, suggestion: String = "") = AuthException(message, suggestion)
    private val noUser get() = fail("User does not exist.", "Check the username or sign up first.")
    private val badCode get() = fail("Invalid verification code provided, please try again.", "Enter the latest code that was sent.")
    private val notSignedIn get() = fail("No user is signed in.", "Sign in first.")
    private fun unsupported() = fail("Not supported by the sign-in stand-in", "")

    private fun newCode(username: String): String {
        val code = String.format("%06d", random.nextInt(1_000_000))
        try { Log.i(TAG, "confirmation code for $username: $code") } catch (_: Throwable) { println("$TAG: confirmation code for $username: $code") }
        return code
    }

    /** Runs [block] under the lock; an AuthException it throws goes to [onError], else its result to [onSuccess]. */
    private fun <T> respond(onSuccess: (T) -> Unit, onError: Consumer<AuthException>, block: () -> T) {
        // Callbacks run synchronously on the caller's thread before the method returns; the real
        // plugin answers asynchronously. TestEnv.await depends on this synchronous answer.
        val result = try { synchronized(lock) { block() } } catch (e: AuthException) { onError.accept(e); return }
        onSuccess(result)
    }

    private fun current(): Account = signedIn?.let { accounts[it] } ?: throw notSignedIn

    // ---- sign-up ----------------------------------------------------------------------------------------------
    override fun signUp(username: String, password: String, options: AuthSignUpOptions,
                        onSuccess: Consumer<AuthSignUpResult>, onError: Consumer<AuthException>) = respond({ onSuccess.accept(it) }, onError) {
        val name = username.trim()
        if (name.isEmpty()) throw fail("Username cannot be empty.", "Enter your email address.")
        if (password.isEmpty()) throw fail("Password cannot be empty.", "Enter a password.")
        if (accounts.containsKey(key(name))) throw fail("User already exists", "Sign in, or reset the password.")
        val account = Account(UUID.randomUUID().toString(), name, password)
        account.attributes["email"] = name   // first in the list; the username is the email
        account.attributes.putAll(defaultAttributes)
        options.userAttributes?.forEach { account.attributes[it.key.keyString] = it.value }
        account.attributes["email"] = name
        account.signUpCode = newCode(name)
        accounts[key(name)] = account
        // The next step carries no code-delivery details (null), unlike Cognito, which reports
        // where the code was sent.
        AuthSignUpResult(false, AuthNextSignUpStep(AuthSignUpStep.CONFIRM_SIGN_UP_STEP, emptyMap(), null), account.userId)
    }

    override fun confirmSignUp(username: String, confirmationCode: String, options: AuthConfirmSignUpOptions,
                               onSuccess: Consumer<AuthSignUpResult>, onError: Consumer<AuthException>) = respond({ onSuccess.accept(it) }, onError) {
        val account = accounts[key(username)] ?: throw noUser
        if (account.confirmed) throw fail("User cannot be confirmed. Current status is CONFIRMED", "Sign in instead.")
        if (confirmationCode.trim() != account.signUpCode) throw badCode
        account.confirmed = true
        account.signUpCode = null
        AuthSignUpResult(true, AuthNextSignUpStep(AuthSignUpStep.DONE, emptyMap(), null), account.userId)
    }

    override fun confirmSignUp(username: String, confirmationCode: String,
                               onSuccess: Consumer<AuthSignUpResult>, onError: Consumer<AuthException>) =
        confirmSignUp(username, confirmationCode, AuthConfirmSignUpOptions.defaults(), onSuccess, onError)

    // ---- sign-in / session --------------------------------------------------------------------------------------
    override fun signIn(username: String?, password: String?, options: AuthSignInOptions,
                        onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = respond({ onSuccess.accept(it) }, onError) {
        if (signedIn != null) throw fail("There is already a user signed in.", "Sign out before signing in again.")
        val account = accounts[key(username ?: "")] ?: throw noUser
        // Passwords are stored and compared as plain strings, and only emptiness is checked at
        // sign-up; a Cognito pool enforces its own password policy.
        if (account.password != password) throw fail("Incorrect username or password.", "Check your username and password.")
        if (!account.confirmed) throw fail("User is not confirmed.", "Confirm the sign-up with the emailed code first.")
        signedIn = key(account.username)
        AuthSignInResult(true, AuthNextSignInStep(AuthSignInStep.DONE, emptyMap(), null, null, null))
    }

    override fun signIn(username: String?, password: String?,
                        onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) =
        signIn(username, password, AuthSignInOptions.defaults(), onSuccess, onError)

    override fun fetchAuthSession(onSuccess: Consumer<AuthSession>, onError: Consumer<AuthException>) =
        respond({ onSuccess.accept(it) }, onError) { AuthSession(signedIn?.let { accounts[it] } != null) }

    override fun fetchAuthSession(options: AuthFetchSessionOptions, onSuccess: Consumer<AuthSession>, onError: Consumer<AuthException>) =
        fetchAuthSession(onSuccess, onError)

    override fun getCurrentUser(onSuccess: Consumer<AuthUser>, onError: Consumer<AuthException>) =
        respond({ onSuccess.accept(it) }, onError) { current().let { AuthUser(it.userId, it.username) } }

    override fun fetchUserAttributes(onSuccess: Consumer<List<AuthUserAttribute>>, onError: Consumer<AuthException>) =
        respond({ onSuccess.accept(it) }, onError) {
            current().attributes.map { (k, v) ->
                AuthUserAttribute(if (k == "email") AuthUserAttributeKey.email() else AuthUserAttributeKey.custom(k), v)
            }
        }

    // ---- password reset -----------------------------------------------------------------------------------------
    override fun resetPassword(username: String, options: AuthResetPasswordOptions,
                               onSuccess: Consumer<AuthResetPasswordResult>, onError: Consumer<AuthException>) = respond({ onSuccess.accept(it) }, onError) {
        val account = accounts[key(username)] ?: throw noUser
        account.resetCode = newCode(account.username)
        AuthResetPasswordResult(false, AuthNextResetPasswordStep(AuthResetPasswordStep.CONFIRM_RESET_PASSWORD_WITH_CODE, emptyMap(), null))
    }

    override fun resetPassword(username: String, onSuccess: Consumer<AuthResetPasswordResult>, onError: Consumer<AuthException>) =
        resetPassword(username, AuthResetPasswordOptions.defaults(), onSuccess, onError)

    override fun confirmResetPassword(username: String, newPassword: String, confirmationCode: String,
                                      options: AuthConfirmResetPasswordOptions, onSuccess: Action, onError: Consumer<AuthException>) =
        respond({ _: Unit -> onSuccess.call() }, onError) {
            val account = accounts[key(username)] ?: throw noUser
            if (account.resetCode == null || confirmationCode.trim() != account.resetCode) throw badCode
            if (newPassword.isEmpty()) throw fail("Password cannot be empty.", "Enter a new password.")
            account.password = newPassword
            account.resetCode = null
            account.confirmed = true   // like Cognito: confirming a reset by email code also confirms the account
            account.signUpCode = null
        }

    override fun confirmResetPassword(username: String, newPassword: String, confirmationCode: String,
                                      onSuccess: Action, onError: Consumer<AuthException>) =
        confirmResetPassword(username, newPassword, confirmationCode, AuthConfirmResetPasswordOptions.defaults(), onSuccess, onError)

    // ---- sign-out / delete --------------------------------------------------------------------------------------
    override fun signOut(onComplete: Consumer<AuthSignOutResult>) {
        synchronized(lock) { signedIn = null }
        // Sign-out always succeeds and only clears the local signed-in key; there are no tokens to
        // revoke.
        onComplete.accept(AuthSignOutResult())
    }

    override fun signOut(options: AuthSignOutOptions, onComplete: Consumer<AuthSignOutResult>) = signOut(onComplete)

    override fun deleteUser(onSuccess: Action, onError: Consumer<AuthException>) = respond({ _: Unit -> onSuccess.call() }, onError) {
        // Deletion only removes the in-memory entry.
        accounts.remove(key(current().username))
        signedIn = null
    }

    // ---- not supported by the stand-in --------------------------------------------------------------------------
    override fun resendSignUpCode(username: String, options: AuthResendSignUpCodeOptions, onSuccess: Consumer<AuthCodeDeliveryDetails>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun resendSignUpCode(username: String, onSuccess: Consumer<AuthCodeDeliveryDetails>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun confirmSignIn(challengeResponse: String, options: AuthConfirmSignInOptions, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun confirmSignIn(challengeResponse: String, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun signInWithSocialWebUI(provider: AuthProvider, callingActivity: Activity, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun signInWithSocialWebUI(provider: AuthProvider, callingActivity: Activity, options: AuthWebUISignInOptions, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun signInWithWebUI(callingActivity: Activity, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun signInWithWebUI(callingActivity: Activity, options: AuthWebUISignInOptions, onSuccess: Consumer<AuthSignInResult>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun handleWebUISignInResponse(intent: Intent): Unit = throw UnsupportedOperationException("Not supported by the sign-in stand-in")
    override fun rememberDevice(onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun forgetDevice(onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun forgetDevice(device: AuthDevice, onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun fetchDevices(onSuccess: Consumer<List<AuthDevice>>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun updatePassword(oldPassword: String, newPassword: String, onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun updateUserAttribute(attribute: AuthUserAttribute, options: AuthUpdateUserAttributeOptions, onSuccess: Consumer<AuthUpdateAttributeResult>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun updateUserAttribute(attribute: AuthUserAttribute, onSuccess: Consumer<AuthUpdateAttributeResult>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun updateUserAttributes(attributes: List<AuthUserAttribute>, options: AuthUpdateUserAttributesOptions, onSuccess: Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun updateUserAttributes(attributes: List<AuthUserAttribute>, onSuccess: Consumer<Map<AuthUserAttributeKey, AuthUpdateAttributeResult>>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun resendUserAttributeConfirmationCode(attributeKey: AuthUserAttributeKey, options: AuthResendUserAttributeConfirmationCodeOptions, onSuccess: Consumer<AuthCodeDeliveryDetails>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun resendUserAttributeConfirmationCode(attributeKey: AuthUserAttributeKey, onSuccess: Consumer<AuthCodeDeliveryDetails>, onError: Consumer<AuthException>) = onError.accept(unsupported())
    override fun confirmUserAttribute(attributeKey: AuthUserAttributeKey, confirmationCode: String, onSuccess: Action, onError: Consumer<AuthException>) = onError.accept(unsupported())
}
