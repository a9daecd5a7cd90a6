/*
 * Turns incoming push messages into system notifications that open MainActivity. onMessageReceived
 * reads title, body, screen and coordinates from the data payload, falls back to the notification
 * block and then to fixed texts, and passes the result to showNotification. That method ensures
 * the channel exists, packs screen and coordinates into the launch intent and posts the
 * notification.
 */
package org.pelbevo.autohelpvrn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
//пушки
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        var title = remoteMessage.data["title"]
        var body = remoteMessage.data["body"]
        val screen = remoteMessage.data["screen"] ?: "main"
        // A missing or non-numeric value becomes null, e.g. "51.6x" gives null.
        val lat = remoteMessage.data["lat"]?.toDoubleOrNull()
        val lon = remoteMessage.data["lon"]?.toDoubleOrNull()

        // 🔹 Если title/body не пришли в data, берём их из блока notification
        if (title.isNullOrEmpty()) {
            // Empty strings count as missing; the fixed text applies only when the notification
            // block lacks the value too.
            title = remoteMessage.notification?.title ?: "Новая заявка о помощи"
        }
        if (body.isNullOrEmpty()) {
            body = remoteMessage.notification?.body ?: "Кому-то нужна помощь на дороге!"
        }

        // 🔹 Логируем для отладки
        Log.d("PUSH_DEBUG", "title=$title, lat=$lat, lon=$lon")

        // 🔹 Показываем уведомление
        showNotification(title?: "", body?: "", lat, lon, screen)
    }
////////////////////////////////////////////показать_уведомление//////////////////////////////////////////////////////////////////////////////
private fun showNotification(title: String, message: String, lat: Double?, lon: Double?, screen: String) {
    val notificationManager = getSystemService(NotificationManager::class.java)

    val channel = NotificationChannel(
        "autohelp_channel",
        "Уведомления",
        NotificationManager.IMPORTANCE_HIGH
    )
    notificationManager.createNotificationChannel(channel)

    val intent = Intent(this, MainActivity::class.java).apply {
        putExtra("screen", screen)
        // Coordinates go in only as a pair; if either failed to parse, neither extra is set.
        if (lat != null && lon != null) {
            putExtra("lat", lat)
            putExtra("lon", lon)
        }
        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    // A per-call request code keeps PendingIntents apart; with one shared code,
    // FLAG_UPDATE_CURRENT would overwrite earlier notifications' extras.
    val pendingIntent = PendingIntent.getActivity(
        this,
        System.currentTimeMillis().toInt(), // уникальный ID
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    val notification = NotificationCompat.Builder(this, "autohelp_channel")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(message)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build()

    // A time-based ID lets each push add a new notification instead of replacing the last.
    notificationManager.notify(System.currentTimeMillis().toInt(), notification)
}

    private fun sendTokenToServer(token: String) {
    }
}
