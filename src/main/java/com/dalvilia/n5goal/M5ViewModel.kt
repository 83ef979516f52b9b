/*
 * Holds every piece of screen state as Compose state and runs the work that fills it. Amplify Auth
 * callbacks are turned into suspend functions with suspendCoroutine, HTTP calls go through one
 * shared OkHttp client on Dispatchers.IO, and a polling session runs ping, odds and message jobs.
 * Background work switches to Dispatchers.Main or posts to mainHandler to hand its results to the
 * state. A few settings are kept in SharedPreferences through the Pref delegate, and a network
 * callback is registered from construction until onCleared. Sign-in leads to fetchRemoteSettings,
 * which sets apiBaseUrl; goal targets, ping, odds, messages and remote logs do nothing while that
 * address is blank.
 */
package com.dalvilia.n5goal

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.amplifyframework.auth.AuthSession
import com.amplifyframework.auth.AuthUser
import com.amplifyframework.auth.AuthUserAttribute
import com.amplifyframework.auth.options.AuthSignUpOptions
import com.amplifyframework.auth.result.AuthResetPasswordResult
import com.amplifyframework.auth.result.AuthSignInResult
import com.amplifyframework.auth.result.AuthSignUpResult
import com.amplifyframework.core.Amplify
import com.dalvilia.n5goal.ui.screens.VolumeSide
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.suspendCoroutine
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's one view model: the state every screen shows (Compose state) and the jobs behind it.
 * The sign-in jobs go through Amplify's Auth category; the rest talk to the backend at apiBaseUrl
 * (and apiBaseUrlKal) and to the public addresses kept in [prefs].
 */
class M5ViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Reads the Application through AndroidViewModel, so system services and activity starts work
     * without holding an Activity.
     */
    val app: Application get() = getApplication()
    /**
     * prefs must stay declared before the Pref-backed properties below, because their initial
     * values read it during construction.
     */
    val prefs: SharedPreferences = application.getSharedPreferences("n5goal", Context.MODE_PRIVATE)
    /**
     * One client serves every backend call in the class; a connect taking over 10 s or a read
     * taking over 15 s fails the call with an exception.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    val gson = Gson()
    val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Runs posted code on the main thread, for callers that may be on OkHttp's callback threads,
     * such as triggerLogError.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // --- Account ---
    var authError by mutableStateOf("")
    var isConfirming by mutableStateOf(false)
    var userSignedIn by mutableStateOf(false)
    var userEmail by mutableStateOf("")
    var userId by mutableStateOf("")
    var loadingSettings by mutableStateOf(false)

    // --- Remote settings ---
    var team1Name by mutableStateOf("Team 1")
    var team2Name by mutableStateOf("Team 2")
    var isAdmin by mutableStateOf(false)
    var goalFullScreen by mutableStateOf(false)
    var buttonGoalSize by mutableStateOf(0)
    var showOddsInApp by mutableStateOf(false)
    var isDiagnosticEnabled by mutableStateOf(false)
    var useScreenInput by mutableStateOf(false)
    var apiBaseUrl by mutableStateOf("")
    var apiBaseUrlKal by mutableStateOf("")

    // --- Tabs, goal targets, goal requests ---
    var selectedTab by mutableStateOf(AppTab.goal)
    var currentLeague by mutableStateOf("")
    var hasActiveGoalsToday by mutableStateOf(false)
    var fetchingGoals by mutableStateOf(false)
    var goal1Id by mutableStateOf(0)
    var goal2Id by mutableStateOf(0)
    var lastServerResponse by mutableStateOf("")
    var lastResponseTimestamp by mutableStateOf(0L)
    var lastResponseFromStick by mutableStateOf(false)
    /**
     * Read from prefs once at construction; each assignment updates the Compose state and writes
     * the key back.
     */
    var useVolumeInput: Boolean by Pref("input.volume", prefs.getBoolean("input.volume", false)) { k, v -> putBoolean(k, v) }
    /**
     * While this is null, onVolumeKey takes no keys.
     */
    var goalVolumeHandler: ((VolumeSide) -> Unit)? = null

    // --- Ping ---
    var lastPingLatency by mutableStateOf("")
    /**
     * Milliseconds added to System.currentTimeMillis for the ts field of execute requests and
     * remote logs; pingBlocking derives such an offset from server_time.
     */
    var clockOffsetMs = 0L

    // --- Odds, server messages, logs ---
    var odds1 by mutableStateOf<Int?>(null)
    var odds2 by mutableStateOf<Int?>(null)
    var currentServerMessage by mutableStateOf<ServerMessage?>(null)
    var showServerMessage by mutableStateOf(false)
    /**
     * A plain field, not Compose state, so changing it causes no recomposition.
     */
    var lastVibratedMessageId: Int? = null
    var reactingToMessage by mutableStateOf(false)
    var reactError by mutableStateOf<String?>(null)
    var showLogError by mutableStateOf(false)
    var logError by mutableStateOf("")

    // --- App update, network ---
    var showAppUpdatePrompt by mutableStateOf(false)
    var appUpdateVersion by mutableStateOf<String?>(null)
    var appUpdateURL by mutableStateOf<String?>(null)
    var currentConnectionType by mutableStateOf("none")

    // --- BLE sticks ---
    var useStickInput: Boolean by Pref("ble.useStickInput", prefs.getBoolean("ble.useStickInput", true)) { k, v -> putBoolean(k, v) }
    /**
     * Unlike useStickInput, which defaults to true, this defaults to false when nothing is stored.
     */
    var pairingEnabled: Boolean by Pref("ble.pairingEnabled", prefs.getBoolean("ble.pairingEnabled", false)) { k, v -> putBoolean(k, v) }
    /**
     * Null means no stick is stored for that team; assigning null passes null to putString, which
     * removes the key.
     */
    var pairedT1: String? by Pref("ble.pairedT1", prefs.getString("ble.pairedT1", null)) { k, v -> putString(k, v) }
    var pairedT2: String? by Pref("ble.pairedT2", prefs.getString("ble.pairedT2", null)) { k, v -> putString(k, v) }
    var isPairingMode by mutableStateOf(false)
    var discoveredSticks by mutableStateOf<List<DiscoveredStick>>(emptyList())
    var connectedM5Devices by mutableStateOf<List<M5Device>>(emptyList())
    var isConnected by mutableStateOf(false)
    var statusMessage by mutableStateOf("")

    // --- MLB ---
    var mlbGame by mutableStateOf<MLBGameData?>(null)
    var fetchingMLB by mutableStateOf(false)
    var liveMLBGame by mutableStateOf<MLBGameData?>(null)
    var fetchingLiveMLB by mutableStateOf(false)
    var selectedPlayerStats by mutableStateOf<MLBPlayerDetail?>(null)
    var fetchingPlayerStats by mutableStateOf(false)
    var manualMLBSelection by mutableStateOf(false)

    // --- MLS ---
    var mlsMatch by mutableStateOf<MLSMatchData?>(null)
    var fetchingMLS by mutableStateOf(false)
    var liveMatch by mutableStateOf<MLSMatchData?>(null)
    var fetchingLiveMatch by mutableStateOf(false)
    var selectedMLSPlayer by mutableStateOf<MLSPlayerDetail?>(null)
    var selectedMLSPlayerStats by mutableStateOf<MLSPlayerStatsCategories?>(null)
    var fetchingMLSPlayer by mutableStateOf(false)

    // --- Games ---
    var games by mutableStateOf<List<GameModel>>(emptyList())
    var fetchingGames by mutableStateOf(false)
    var scheduleGames by mutableStateOf<List<GameModel>>(emptyList())
    var scheduleCities by mutableStateOf<List<String>>(emptyList())
    var scheduleSeason by mutableStateOf<ScheduleSeason?>(null)
    var scheduleLeagueActive by mutableStateOf("")
    var fetchingSchedule by mutableStateOf(false)
    var espnTeamColors by mutableStateOf<Map<String, String>>(emptyMap())

    /** Polling jobs; each stops on its own (stopOddsPolling, stopMessagesPolling) or with the session. */
    internal var pingJob: Job? = null
    internal var oddsJob: Job? = null
    internal var messagesJob: Job? = null
    internal var mlbJob: Job? = null
    internal var mlsJob: Job? = null

    /**
     * Every read and write of the file synchronizes on this object.
     */
    private val logFile = LogFile(file = File(application.filesDir, "diagnostic.log"))
    private val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Built with this view model and the connectivity manager; it is registered in init and
     * unregistered in onCleared.
     */
    private val networkCallback = NetworkMonitorCallback(this, connectivity)

    /**
     * The stick functions below delegate to this manager, and onCleared releases it.
     */
    val ble = BleManager(this)

    init {
        // A stored "url.kalshi" replaces the top-level default; with nothing stored, the current
        // value is kept.
        kalshiApiUrl = prefs.getString("url.kalshi", kalshiApiUrl)!!
        // Seeds the connection type from the active network before any callback arrives; with no
        // active network the type is "none".
        currentConnectionType = typeFrom(connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities))
        connectivity.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * Undoes init's registration and stops the session jobs and BLE work, so nothing keeps running
     * against a cleared view model.
     */
    override fun onCleared() {
        connectivity.unregisterNetworkCallback(networkCallback)
        stopPersistentSession()
        ble.release()
    }

    /** A Compose state that is also kept in [prefs], so it lasts across launches. */
    private inner class Pref<T>(
        private val key: String,
        initial: T,
        private val put: SharedPreferences.Editor.(String, T) -> Unit,
    ) : ReadWriteProperty<Any?, T> {
        /**
         * getValue reads this Compose state, so screens recompose when the value changes.
         */
        private val state = mutableStateOf(initial)
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = state.value
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            state.value = value
            // The editor's apply() writes asynchronously; the state is set first, so readers see
            // the new value at once.
            prefs.edit().apply { put(key, value) }.apply()
        }
    }

    /**
     * The outcome of one pingBlocking call. Ok carries the parsed body with the measured latency
     * and, when requested, a clock offset. NetErr covers exceptions and HTTP errors, ParseErr
     * covers bad JSON, and NoData covers an empty body or a null parse.
     */
    sealed class PingResult {
        data class Ok(val res: SpeedTestResponse, val offsetMs: Long?) : PingResult()
        data class NetErr(val message: String) : PingResult()
        data class ParseErr(val message: String) : PingResult()
        object NoData : PingResult()
    }

    companion object {
        /**
         * The first matching transport wins, so capabilities that have both Wi-Fi and VPN
         * transports give "wifi"; null capabilities give "none".
         */
        fun typeFrom(caps: NetworkCapabilities?): String = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
    }

    /** The main URL for a backend path, and the KAL one when that server is set. */
    internal fun mainUrl(path: String) = "${apiBaseUrl.trimEnd('/')}/$path"
    /**
     * Trailing slashes are trimmed before joining, so a base of "api/" with path "ping" gives
     * "api/ping"; a blank KAL address gives null instead of a URL.
     */
    internal fun kalUrl(path: String) = apiBaseUrlKal.takeIf { it.isNotBlank() }?.let { "${it.trimEnd('/')}/$path" }

    // ---------------------------------------------------------------- Account

    suspend fun checkAuthSession(isAppOpen: Boolean = true) {
        // Each Amplify callback pair is bridged into a suspending call with suspendCoroutine; any
        // exception thrown along the way is only written to the local log.
        try {
            val session = suspendCoroutine<AuthSession> {
                Amplify.Auth.fetchAuthSession(M5ViewModelCheckAuthSessionSessionSuccess(it), M5ViewModelCheckAuthSessionSessionFailure(it))
            }
            // The signed-in state is written on the main thread before the early return, so a
            // signed-out session still updates it.
            withContext(Dispatchers.Main) { M5ViewModelCheckAuthSessionSignedIn(this@M5ViewModel, session)(this) }
            if (!session.isSignedIn) return
            val user = suspendCoroutine<AuthUser> {
                Amplify.Auth.getCurrentUser(M5ViewModelCheckAuthSessionUserSuccess(it), M5ViewModelCheckAuthSessionUserFailure(it))
            }
            withContext(Dispatchers.Main) { M5ViewModelCheckAuthSessionUserId(this@M5ViewModel, user)(this) }
            // Stores the user id so it lasts across launches.
            prefs.edit().putString("auth.userId", user.userId).apply()
            // This call is awaited before the push and log jobs start, so both run after the
            // remote settings are applied.
            fetchRemoteSettings()
            viewModelScope.launch(Dispatchers.IO) { M5ViewModelCheckAuthSessionPush(this@M5ViewModel)(this) }
            // signIn passes false, so only a session check made at app open launches this job.
            if (isAppOpen) viewModelScope.launch { M5ViewModelCheckAuthSessionLog(this@M5ViewModel)(this) }
        } catch (e: Exception) {
            writeLocalLog("FAIL [auth] session error=${e.message}")
        }
    }

    /**
     * A null email or password becomes an empty string before the call. Only a signed-in result
     * clears the error, records the email, rechecks the session and logs; any other result returns
     * with the state untouched.
     */
    suspend fun signIn(email: String?, password: String?) {
        try {
            val result = suspendCoroutine<AuthSignInResult> {
                Amplify.Auth.signIn(email.orEmpty(), password.orEmpty(), SignInSuccessConsumer(it), SignInFailureConsumer(it))
            }
            if (result.isSignedIn) {
                authError = ""
                applySignInEmail(email.orEmpty())
                // Passing false skips the app-open log job, since sendSignInLog follows.
                checkAuthSession(false)
                sendSignInLog()
            }
        } catch (e: Exception) {
            reportSignInError(e)
        }
    }

    /**
     * authError is cleared only after Amplify returns a result; any exception goes to
     * reportSignUpError.
     */
    suspend fun signUp(email: String?, password: String?) {
        try {
            val result = suspendCoroutine<AuthSignUpResult> {
                Amplify.Auth.signUp(email.orEmpty(), password.orEmpty(), AuthSignUpOptions.builder().build(),
                    SignUpSuccessConsumer(it), SignUpFailureConsumer(it))
            }
            authError = ""
            handleSignUpResult(result, email.orEmpty())
        } catch (e: Exception) {
            reportSignUpError(e)
        }
    }

    /**
     * Only a complete sign-up reaches onSignUpConfirmed; an incomplete result does nothing.
     */
    suspend fun confirmSignUp(email: String, code: String) {
        try {
            val result = suspendCoroutine<AuthSignUpResult> {
                Amplify.Auth.confirmSignUp(email, code, M5ViewModelConfirmSignUpResultConsumer(it), M5ViewModelConfirmSignUpFailureConsumer(it))
            }
            if (result.isSignUpComplete) onSignUpConfirmed(email)
        } catch (e: Exception) {
            onSignUpFailed(e)
        }
    }

    /**
     * Returns true once Amplify answers with a result, which resetPasswordCodeSent handles;
     * returns false after resetPasswordError handles a failure.
     */
    suspend fun resetPassword(email: String): Boolean = try {
        val result = suspendCoroutine<AuthResetPasswordResult> {
            Amplify.Auth.resetPassword(email, ResetPasswordSuccessConsumer(it), ResetPasswordFailureConsumer(it))
        }
        resetPasswordCodeSent(result, email)
        true
    } catch (e: Exception) {
        resetPasswordError(e)
        false
    }

    /**
     * Null arguments become empty strings; true means the confirmation succeeded and
     * onResetPasswordConfirmed ran.
     */
    suspend fun confirmResetPassword(email: String?, newPassword: String?, code: String?): Boolean = try {
        suspendCoroutine<Unit> {
            Amplify.Auth.confirmResetPassword(email.orEmpty(), newPassword.orEmpty(), code.orEmpty(), M5ViewModelConfirmResetPasswordSuccess(it), M5ViewModelConfirmResetPasswordFailure(it))
        }
        onResetPasswordConfirmed()
        true
    } catch (e: Exception) {
        onResetPasswordFailed(e)
        false
    }

    /**
     * Nothing is caught here; polling stops before the signed-in state is cleared.
     */
    suspend fun signOut() {
        suspendCoroutine<Unit> { Amplify.Auth.signOut(SignOutSuccessConsumer(it)) }
        stopPersistentSession()
        clearSignedInState()
    }

    /**
     * On success the session stops first, then onAccountDeleted runs, and only then is the
     * signed-in state cleared; a failure at any step goes to onAccountDeleteFailed.
     */
    suspend fun deleteAccount() {
        try {
            suspendCoroutine<Unit> { Amplify.Auth.deleteUser(M5ViewModelDeleteAccountAction(it), M5ViewModelDeleteAccountFailureConsumer(it)) }
            stopPersistentSession()
            onAccountDeleted()
            clearSignedInState()
        } catch (e: Exception) {
            onAccountDeleteFailed(e)
        }
    }

    suspend fun fetchRemoteSettings() {
        // Marks loading on the main thread before the network call.
        withContext(Dispatchers.Main) { onFetchingSettings() }
        try {
            val attributes = suspendCoroutine<List<AuthUserAttribute>> {
                Amplify.Auth.fetchUserAttributes(M5ViewModelFetchAttributesSuccess(it), M5ViewModelFetchAttributesFailure(it))
            }
            withContext(Dispatchers.Main) { applyRemoteSettings(attributes) }
            // Saved after applyRemoteSettings, so the stored address is the one the attributes
            // just set.
            prefs.edit().putString("api.base_url", apiBaseUrl).apply()
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { M5ViewModelFetchRemoteSettingsFailure(this@M5ViewModel, e)() }
        }
    }

    // ---------------------------------------------------------------- Goal targets

    fun detectLeague(kslug: String?): String {
        // The slug is lowercased and the codes are tried in list order, and the first one
        // contained wins: "kxmlbgame" gives "mlb". No match, or a null slug, gives "".
        val s = kslug.orEmpty().lowercase(Locale.ROOT)
        return listOf("mlb", "mls", "epl", "nhl", "nba", "nfl", "fac", "wc").firstOrNull { s.contains(it) } ?: ""
    }

    fun fetchGoalTargets() {
        // Without a user or a backend address, it clears the loading flag and returns without a
        // request.
        if (userId.isBlank() || apiBaseUrl.isBlank()) return clearFetchingGoalsBody(this)
        fetchingGoals = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(mainUrl("goals?userid=${Uri.encode(userId)}")).get().build()
                // A non-2xx status gives null and is handled like an empty answer; use closes the
                // response.
                val body = httpClient.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
                if (body == null) return@launch withContext(Dispatchers.Main) { clearFetchingGoals(this@M5ViewModel) }
                val goals = gson.fromJson(body, GoalDataResponse::class.java)?.goals
                if (goals == null) return@launch withContext(Dispatchers.Main) { finishFetchingGoals() }
                // At most two goals are passed on, and an empty list passes through as empty.
                val top2 = goals.take(2)
                withContext(Dispatchers.Main) { applyGoalTargets(top2) }
                // coroutineScope returns only after every coroutine that launchTop2Goals starts on
                // it has finished, so the finish step below runs after them.
                coroutineScope { launchTop2Goals(top2, this@M5ViewModel) }
                withContext(Dispatchers.Main) { finishGoalTargetsFetch(this@M5ViewModel) }
            } catch (e: Exception) {
                // Any failure, including a network exception or bad JSON, is logged and switches
                // to the failure state.
                writeLocalLog("FAIL [goals] error=${e.message}")
                withContext(Dispatchers.Main) { failFetchingGoals() }
            }
        }
    }

    // ---------------------------------------------------------------- Goal requests

    fun sendExecuteRequest(isTeam1: Boolean, sourceName: String, force: Boolean = false) {
        // The body sends team as 1 or 2, and ts is shifted by clockOffsetMs: a local time of 1,000
        // with an offset of 250 sends 1,250.
        val goalId = if (isTeam1) goal1Id else goal2Id
        val body = gson.toJson(mapOf(
            "goal_id" to goalId, "user_id" to userId, "team" to if (isTeam1) 1 else 2,
            "source" to sourceName, "force" to force, "ts" to System.currentTimeMillis() + clockOffsetMs,
        ))
        // The job receives the main URL, the optional KAL URL and the connection type as read at
        // this moment; execute runs on Dispatchers.IO.
        val job = SendExecuteRequestJob(this, mainUrl("execute"), kalUrl("execute"), currentConnectionType, goalId, body, sourceName)
        viewModelScope.launch(Dispatchers.IO) { with(job) { execute() } }
    }

    /** A stick's press: the name tells its team ("T2" or "Stick2" means team 2). */
    fun handleM5ButtonPress(name: String) {
        lastResponseFromStick = true
        // The flag picks both the side and the label: with team2Name "Reds", a T2 stick sends
        // isTeam1 false and the source "Stick T2 (Reds)".
        val isT2 = isT2StickName(name)
        sendExecuteRequest(!isT2, "Stick ${if (isT2) "T2" else "T1"} (${if (isT2) team2Name else team1Name})")
    }

    /** Volume keys reach the goal screen's handler only when volume input is on. */
    fun onVolumeKey(up: Boolean): Boolean {
        // Returns false, leaving the key unused, when no handler is set or volume input is off; up
        // maps to RIGHT and down maps to LEFT.
        val handler = goalVolumeHandler ?: return false
        if (!useVolumeInput) return false
        handler(if (up) VolumeSide.RIGHT else VolumeSide.LEFT)
        return true
    }

    // ---------------------------------------------------------------- Ping

    fun performPing() {
        // Nothing is sent until the remote settings supply a backend address.
        if (apiBaseUrl.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            M5ViewModelPerformPing(this@M5ViewModel, mainUrl("ping"), kalUrl("ping"), currentConnectionType)(this)
        }
    }

    /** One GET of the ping address; latency is measured here, the offset from server_time (seconds). */
    fun pingBlocking(url: String, withOffset: Boolean): PingResult {
        // Latency spans the whole call, including reading the body: t0 of 1,000 and t1 of 1,200
        // give 200 ms.
        val t0 = System.currentTimeMillis()
        val body = try {
            val request = Request.Builder().url(url).get().build()
            httpClient.newCall(request).execute().use { r ->
                if (!r.isSuccessful) return PingResult.NetErr("HTTP ${r.code}")
                r.body?.string()
            }
        } catch (e: Exception) {
            return PingResult.NetErr(e.message ?: e.toString())
        }
        val t1 = System.currentTimeMillis()
        // A null or blank body is NoData, and so is JSON that Gson parses to null.
        if (body.isNullOrBlank()) return PingResult.NoData
        val res = try {
            gson.fromJson(body, SpeedTestResponse::class.java)
        } catch (e: Exception) {
            return PingResult.ParseErr(e.message ?: e.toString())
        } ?: return PingResult.NoData
        // The server time, given in seconds, is compared with the request's midpoint: server_time
        // 1.5 with t0 1,000 and t1 1,200 gives 1,500 − 1,100 = 400 ms.
        val offset = if (withOffset) res.server_time?.let { (it * 1000).toLong() - (t0 + t1) / 2 } else null
        // copy replaces any latency the server sent with the locally measured one.
        return PingResult.Ok(res.copy(latency = (t1 - t0).toDouble()), offset)
    }

    /**
     * Avoids scientific notation: 1.0E-5 prints as "0.000010", and null prints as "nil".
     */
    fun plainDouble(d: Double?): String = d?.let { BigDecimal.valueOf(it).toPlainString() } ?: "nil"

    /** The Goal Lights tab's session: ping loop, odds and message polling. */
    fun startPersistentSession() {
        // Each job starts only when none exists or the last one has ended, so repeated calls never
        // run two of a kind. The ping job runs on viewModelScope's main dispatcher and sends one
        // ping before pingWhileActive takes over.
        if (pingJob?.isActive != true) pingJob = viewModelScope.launch {
            performPing()
            pingWhileActive(this)
        }
        if (oddsJob?.isActive != true) oddsJob = viewModelScope.launch(Dispatchers.IO) { poll { fetchOdds() } }
        if (messagesJob?.isActive != true) messagesJob = viewModelScope.launch(Dispatchers.IO) { poll { fetchServerMessage() } }
    }

    /**
     * Cancels the ping, MLB and MLS jobs and clears their handles, so startPersistentSession can
     * start ping again; odds and message polling have their own stop functions below.
     */
    fun stopPersistentSession() {
        pingJob?.cancel(); pingJob = null
        mlbJob?.cancel(); mlbJob = null
        mlsJob?.cancel(); mlsJob = null
    }

    /**
     * The first fetch runs at once, then one runs every everyMs. A failed fetch is logged and the
     * loop goes on; the loop ends only when its coroutine is cancelled, which is checked before
     * each fetch and by delay.
     */
    internal suspend fun poll(everyMs: Long = 10_000, fetch: suspend () -> Unit) {
        while (currentCoroutineContext().isActive) {
            try { fetch() } catch (e: Exception) { writeLocalLog("FAIL [poll] error=${e.message}") }
            delay(everyMs)
        }
    }

    /** The body of a successful GET, or null for an HTTP error. */
    internal fun getBody(url: String): String? =
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { if (it.isSuccessful) it.body?.string() else null }

    /**
     * reified T lets Gson receive the class at runtime; the result is null when getBody returns
     * null, and network exceptions from getBody pass through.
     */
    internal inline fun <reified T> getJson(url: String): T? = getBody(url)?.let { gson.fromJson(it, T::class.java) }

    // ---------------------------------------------------------------- Odds and server messages

    private suspend fun fetchOdds() {
        // Only IOException is handled here, by clearing the odds; other errors reach poll's catch.
        // A null response from an HTTP error is still passed to applyOddsResponse.
        if (apiBaseUrl.isBlank()) return
        val response = try {
            getJson<OddsResponse>(mainUrl("odds?goal1=$goal1Id&goal2=$goal2Id"))
        } catch (e: IOException) {
            return withContext(Dispatchers.Main) { clearOdds(this@M5ViewModel) }
        }
        withContext(Dispatchers.Main) { applyOddsResponse(this@M5ViewModel, response) }
    }

    /**
     * This function has no catch, so failures reach poll's catch and are logged there; an HTTP
     * error passes null on to updateCurrentMessage.
     */
    private suspend fun fetchServerMessage() {
        if (apiBaseUrl.isBlank() || userId.isBlank()) return
        val response = getJson<ServerMessageResponse>(mainUrl("messages?user_id=${Uri.encode(userId)}"))
        withContext(Dispatchers.Main) { updateCurrentMessage(response) }
    }

    fun reactToMessage(reaction: String) {
        // Without a shown message nothing happens; the id is captured so a later message change
        // does not redirect the reaction.
        val messageId = currentServerMessage?.id ?: return
        reactingToMessage = true
        reactError = null
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(mainUrl("messages/$messageId/react"))
                    .post(gson.toJson(ServerReactRequest(userId, reaction)).toRequestBody(jsonMediaType)).build()
                // The body is read whatever the HTTP status, so an error body is parsed like a
                // success.
                val body = httpClient.newCall(request).execute().use { it.body?.string() }
                // Each outcome gets its own handler on the main thread: an empty body, bad JSON, a
                // parsed response, or any other exception.
                if (body.isNullOrBlank()) return@launch withContext(Dispatchers.Main) { ReactNoResponse(this@M5ViewModel).execute() }
                val response = try { gson.fromJson(body, ServerReactResponse::class.java) } catch (e: Exception) {
                    return@launch withContext(Dispatchers.Main) { ReactParseFailure(this@M5ViewModel).execute() }
                }
                withContext(Dispatchers.Main) { ReactResultHandler(this@M5ViewModel, response, messageId).execute() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { ReactExceptionHandler(this@M5ViewModel, e).execute() }
            }
        }
    }

    fun vibrateForMessage() {
        // A missing vibrator service makes this return quietly.
        val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        // The waveform is a 0 ms wait, 200 ms on, 100 ms off, then 200 ms on; a repeat index of -1
        // plays it once.
        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 200, 100, 200), -1))
    }

    // ---------------------------------------------------------------- Logs

    /** Posts an event to the backend's log; a failure raises the "Game log unavailable" dialog. */
    fun sendRemoteLog(type: String, detail: String) {
        // ts is shifted by clockOffsetMs, as in execute requests.
        if (apiBaseUrl.isBlank()) return
        val body = gson.toJson(mapOf(
            "type" to type, "detail" to detail, "user_id" to userId, "email" to userEmail,
            "net" to currentConnectionType, "ts" to System.currentTimeMillis() + clockOffsetMs,
        ))
        val request = try {
            // OkHttp's url() throws IllegalArgumentException for an address it cannot parse, and
            // that case is logged locally instead of sent.
            Request.Builder().url(mainUrl("log")).post(body.toRequestBody(jsonMediaType)).build()
        } catch (e: IllegalArgumentException) {
            return writeLocalLog("FAIL [$type] bad url=${mainUrl("log")}")
        }
        // enqueue returns at once, and SendRemoteLogCallback receives the result on an OkHttp
        // thread.
        httpClient.newCall(request).enqueue(SendRemoteLogCallback(this, type, currentConnectionType))
    }

    fun triggerLogError(type: String) {
        // The message and the dialog flag are set on the main thread, so this function can be
        // called from any thread.
        mainHandler.post {
            logError = "The '$type' event could not be sent to the server."
            showLogError = true
        }
    }

    /** Appends a timestamped line to the diagnostic log file. */
    fun writeLocalLog(line: String) {
        // Also goes to logcat under the tag N5Goal; the stamp uses the device time zone and
        // includes milliseconds.
        Log.d("N5Goal", line)
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe and this
        // function runs from several threads.
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // The lock keeps concurrent appends from interleaving and keeps readLocalLog from seeing a
        // half-written line.
        synchronized(logFile) { logFile.file.appendText("$stamp $line\n") }
    }

    /**
     * Returns an empty string when nothing has been logged yet.
     */
    fun readLocalLog(): String = synchronized(logFile) { if (logFile.file.exists()) logFile.file.readText() else "" }

    // ---------------------------------------------------------------- Sticks, start-up, update, push

    fun applyStickScanningState() = ble.applyStickScanningState()

    /**
     * This and the next function delegate straight to ble.
     */
    fun updateAllDeviceSettings() = ble.updateAllDeviceSettings()

    fun performForegroundWarmup() = ble.performForegroundWarmupBle()

    fun checkForAppUpdate() {
        // The update check runs on Dispatchers.IO.
        viewModelScope.launch(Dispatchers.IO) { M5ViewModelAppUpdateCheck(this@M5ViewModel)(this) }
    }

    fun openAppStore() {
        // With no stored URL, it returns without closing the prompt.
        val url = appUpdateURL ?: return
        showAppUpdatePrompt = false
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
        // context rather than from an Activity.
        app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun dismissUpdatePrompt(rememberSkip: Boolean) {
        showAppUpdatePrompt = false
        // Stores the version that was shown; a null version passes null to putString, which
        // removes the key.
        if (rememberSkip) prefs.edit().putString("update.skippedVersion", appUpdateVersion).apply()
    }

    suspend fun registerForPushNotifications() {
        try {
            // await suspends until Firebase's token task completes and throws if the task fails,
            // which the catch logs.
            val token = FirebaseMessaging.getInstance().token.await()
            prefs.edit().putString("push.fcmToken", token).apply()
        } catch (e: Exception) {
            writeLocalLog("FAIL [push] token error=${e.message}")
        }
    }

    /**
     * Delegates to PushApi with the application.
     */
    fun sendPushTokenToServer() = PushApi.register(app)
}

/** The Kalshi market API's address: a setting ("url.kalshi" in the app's prefs). */
internal var kalshiApiUrl = "https://api.elections.kalshi.com/trade-api/v2"
/**
 * A separate default client, used only for the market lookup and without httpClient's timeouts.
 */
private val kalshiClient = OkHttpClient()

/** The market's team name for a goal target, or "Unknown" when it can't be had. */
suspend fun fetchKalshiName(kmid: String): String = withContext(Dispatchers.IO) {
    // Any failure, whether from the network or a missing or unreadable body, ends as "Unknown";
    // the market id is URL-encoded into the path.
    try {
        val request = Request.Builder().url("${kalshiApiUrl.trimEnd('/')}/markets/${Uri.encode(kmid)}").get().build()
        val body = kalshiClient.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
        val market = Gson().fromJson(body ?: "", KalshiMarketResponse::class.java)?.market
        // yes_sub_title is preferred, then subtitle, then title, skipping any that are null or
        // blank.
        listOf(market?.yes_sub_title, market?.subtitle, market?.title).firstOrNull { !it.isNullOrBlank() } ?: "Unknown"
    } catch (e: Exception) {
        "Unknown"
    }
}

/**
 * Cancels odds polling and clears the handle, so the next startPersistentSession starts a fresh
 * job.
 */
fun stopOddsPolling(vm: M5ViewModel) {
    vm.oddsJob?.cancel()
    vm.oddsJob = null
}

/**
 * Cancels message polling and clears the handle in the same way as the odds.
 */
fun stopMessagesPolling(vm: M5ViewModel) {
    vm.messagesJob?.cancel()
    vm.messagesJob = null
}
