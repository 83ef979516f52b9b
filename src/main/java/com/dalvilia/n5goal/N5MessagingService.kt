/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved to the app's private
 * preferences, and then PushApi.register is called. Each incoming message becomes a high-priority
 * system notification, with its text taken from the notification payload first, then the data map,
 * then fixed defaults.
 */
package com.dalvilia.n5goal

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

internal const val CHANNEL_ID = "n5goal_default"

internal const val CHANNEL_NAME = "N5Goal"

class N5MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d("N5Goal", "FCM onNewToken len=${token.length}")
        // The token is stored before registering, so the register call can read it from
        // preferences. apply() updates the in-memory preferences at once, even though the disk
        // write finishes later.
        getSharedPreferences("n5goal", MODE_PRIVATE)
            .edit()
            .putString("push.fcmToken", token)
            .apply()
        PushApi.register(applicationContext)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // For example, a data-only message with no "title" or "body" keys shows "N5Goal" with an
        // empty body.
        val title = msg.notification?.title ?: msg.data["title"] ?: "N5Goal"
        val body = msg.notification?.body ?: msg.data["body"] ?: ""
        Log.d("N5Goal", "FCM onMessageReceived title=$title body=$body")
        showNotification(title, body)
    }

    private fun showNotification(title: String, body: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel on every message is harmless because re-creating an existing
        // channel ID does not reset its importance.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
        )
        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // The ID comes from this notification object's identity, not the body, so pushes with equal
        // or empty bodies still post separately.
        nm.notify(System.identityHashCode(notif), notif)
    }
}
