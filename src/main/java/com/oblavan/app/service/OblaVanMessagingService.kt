/*
 * Handles Firebase Cloud Messaging. It stores each new device token under the signed-in user's
 * restaurant and shows incoming messages as notifications. onNewToken uses the cached tenant when
 * it belongs to the current user; otherwise it reads restaurantId from the users document first.
 * onMessageReceived takes the title and body from the notification payload, then from the data
 * map, then from fixed defaults.
 */
package com.oblavan.app.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.oblavan.app.R
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.TenantPaths
import com.oblavan.app.data.TenantStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class OblaVanMessagingService : FirebaseMessagingService() {
    companion object { const val CHANNEL = "oblavan_alerts" }

    override fun onNewToken(token: String) {
        // Demo mode and signed-out users register no token.
        if (AppConfig.demoMode) return
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // The document id is the token's hash in hex, so the same token rewrites the same
        // document. For example, a hash of -1 becomes "ffffffff".
        val id = token.hashCode().toUInt().toString(16)
        val db = FirebaseFirestore.getInstance()
        // The cached tenant is used only when its uid matches the signed-in user, so a token is
        // not filed under another account's restaurant.
        val cachedRestaurantId = TenantStore(this).current()?.takeIf { it.uid == uid }?.restaurantId
        if (!cachedRestaurantId.isNullOrBlank()) {
            TenantPaths.collection(db, cachedRestaurantId, "deviceTokens").document(uid).collection("tokens").document(id)
                .set(mapOf("token" to token, "updatedAt" to System.currentTimeMillis()))
            return
        }
        // If the lookup fails or restaurantId is missing or blank, the token is not stored.
        db.collection("users").document(uid).get()
            .addOnSuccessListener { userDocument ->
                val resolvedRestaurantId = userDocument.getString("restaurantId").orEmpty()
                if (resolvedRestaurantId.isNotBlank()) {
                    TenantPaths.collection(db, resolvedRestaurantId, "deviceTokens")
                        .document(uid).collection("tokens").document(id)
                        .set(mapOf("token" to token, "updatedAt" to System.currentTimeMillis()))
                }
            }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every message; an existing channel keeps its importance.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "app.example · Notificaciones", NotificationManager.IMPORTANCE_HIGH))
        val title = message.notification?.title ?: message.data["title"] ?: "app.example"
        val body = message.notification?.body ?: message.data["body"] ?: "Tienes una nueva notificación"
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body).setAutoCancel(true).build()
        // Current millis modulo Int.MAX_VALUE fits in an Int, and usually gives each message its
        // own notification instead of replacing the previous one.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }
}
