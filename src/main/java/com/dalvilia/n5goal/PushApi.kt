package com.dalvilia.n5goal

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends the kept push token to the backend for the signed-in user. Everything it needs is in the
 * app's prefs, so the messaging service can call it without the view model.
 */
object PushApi {
    private val client = OkHttpClient()

    fun register(context: Context) {
        val prefs = context.getSharedPreferences("n5goal", Context.MODE_PRIVATE)
        val token = prefs.getString("push.fcmToken", null) ?: return
        val userId = prefs.getString("auth.userId", null) ?: return
        val base = prefs.getString("api.base_url", null)?.takeIf { it.isNotBlank() } ?: return
        val body = Gson().toJson(mapOf("user_id" to userId, "token" to token, "platform" to "android"))
        val request = Request.Builder().url("${base.trimEnd('/')}/push/register")
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { Log.d("N5Goal", "push register failed: ${e.message}") }
            override fun onResponse(call: Call, response: Response) { response.use { Log.d("N5Goal", "push register http=${it.code}") } }
        })
    }
}
