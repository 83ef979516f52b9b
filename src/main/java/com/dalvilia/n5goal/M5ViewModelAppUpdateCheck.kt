/*
 * Fetches a JSON version record and compares it with the installed build's version code. When the
 * record names a newer build with a download URL that the user has not skipped, it sets the
 * model's update prompt fields on the main thread. The HTTP call blocks the calling coroutine, and
 * any exception ends the check with no prompt.
 */
package com.dalvilia.n5goal

import android.os.Build

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

internal class M5ViewModelAppUpdateCheck(private val model: M5ViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val request = Request.Builder()
                .url(model.prefs.getString("url.appVersion", null) ?: "https://app-updates.example/apk/version.json")
                .get().build()
            val resp = model.httpClient.newCall(request).execute()
            // A null body or a null Gson result ends the check quietly; use closes the response
            // either way.
            val body = resp.use { it.body?.string() } ?: return
            val info = model.gson.fromJson(body, AppVersionInfo::class.java) ?: return
            val pkg = model.app.packageManager.getPackageInfo(model.app.packageName, 0)
            // longVersionCode exists only from API 28; older releases expose the int versionCode,
            // widened to Long for the comparison.
            val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pkg.longVersionCode else pkg.versionCode.toLong()
            val skipped = model.prefs.getString("update.skippedVersion", null)
            // Prompt only for a newer build that has a download URL and wasn't skipped by the user
            if (info.versionCode > vc && !info.url.isNullOrEmpty() && info.versionName != skipped) {
                // The three fields are set together on Dispatchers.Main, with showAppUpdatePrompt
                // set last.
                withContext(Dispatchers.Main) {
                    model.appUpdateVersion = info.versionName
                    model.appUpdateURL = info.url
                    model.showAppUpdatePrompt = true
                }
            }
        } catch (_: Exception) { }
    }
}
