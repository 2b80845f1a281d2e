package com.oblavan.app.robolectric

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.util.UUID

import sun.misc.Unsafe

/**
 * Robolectric shadow of Firebase Cloud Messaging, whose registration token comes from FCM through
 * Google Play services, which the Robolectric host lacks. getInstance gives one instance that
 * needs no FirebaseApp, and getToken answers this installation's token: made at the first call and
 * kept in the app's preferences, so it stays the same across calls.
 */
@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    companion object {
        // The real constructors need a FirebaseApp and start FCM's own work, so none of them runs.
        private val messaging by lazy {
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            unsafe.allocateInstance(FirebaseMessaging::class.java) as FirebaseMessaging
        }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = messaging

        // Static, as Robolectric allows for an instance method: the instance above has no shadow of its own.
        @JvmStatic
        @Implementation
        fun getToken(): Task<String> {
            val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("fcm-installation", 0)
            val token = preferences.getString("token", null) ?: "fcm-${UUID.randomUUID()}".also { preferences.edit().putString("token", it).apply() }
            return Tasks.forResult(token)
        }
    }
}
