/*
 * Foreground service that streams the device's location for one delivery assignment.
 * onStartCommand reads the assignment id and the current tenant's restaurant id, shows an ongoing
 * notification with a stop action, and then registers for fused location updates. Each fix goes
 * through publishLocation, which adds the distance from the previous fix and writes either to
 * LocalStore in demo mode or to the assignment's Firestore document. assignmentId, restaurantId
 * and previousLocation are shared between start commands and the location callback. A stop intent
 * or onDestroy removes the callback.
 */
package com.oblavan.app.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.oblavan.app.R
import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.LocalStore
import com.oblavan.app.data.TenantPaths
import com.oblavan.app.data.TenantStore
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class DeliveryLocationService : Service() {
    private lateinit var fused: FusedLocationProviderClient
    /**
     * Last fix seen for the current assignment; it is reset to null on each start, so the first
     * fix adds zero distance.
     */
    private var previousLocation: Location? = null
    private var assignmentId: String = ""
    private var restaurantId: String = ""

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            publishLocation(location)
        }
    }

    private fun publishLocation(loc: Location) {
        // Fixes that arrive after the assignment id is cleared, or before it is set, are dropped.
        if (assignmentId.isBlank()) return
        val now = System.currentTimeMillis()
        val incrementalMeters = previousLocation?.distanceTo(loc)?.toDouble() ?: 0.0
        // Steps under 2 m count as jitter and steps over 5 km as a bad fix; both add 0. For
        // example, 350 m gives 0.35 km, while 1.5 m or 8000 m gives 0.
        val incrementalKm = if (incrementalMeters in 2.0..5_000.0) incrementalMeters / 1000.0 else 0.0
        // Stored even when the step was discarded, so the next step is measured from this fix
        // rather than from an older one.
        previousLocation = loc
        if (AppConfig.demoMode) {
            LocalStore(this).updateDeliveryLocation(assignmentId, loc.latitude, loc.longitude, now, incrementalKm)
            return
        }
        val point = mapOf("latitude" to loc.latitude, "longitude" to loc.longitude, "timestamp" to now)
        val db = FirebaseFirestore.getInstance()
        // A Firestore update fails if the document does not exist. The increment is applied on the
        // server, so it adds to whatever distance is already stored.
        TenantPaths.collection(db, restaurantId, "deliveryAssignments").document(assignmentId).update(
            mapOf(
                "currentLat" to loc.latitude, "currentLng" to loc.longitude,
                "locationUpdatedAt" to now, "routePoints" to FieldValue.arrayUnion(point),
                "distanceKm" to FieldValue.increment(incrementalKm)
            )
        )
    }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "GPS Delivery", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action from the notification button is handled before any extras are read.
        if (intent?.action == ACTION_STOP) { stopTracking(); stopSelf(); return START_NOT_STICKY }
        assignmentId = intent?.getStringExtra(EXTRA_ASSIGNMENT_ID).orEmpty()
        restaurantId = TenantStore(this).current()?.restaurantId.orEmpty()
        // A restaurant id is required only outside demo mode, because demo writes go to
        // LocalStore.
        if (assignmentId.isBlank() || (!AppConfig.demoMode && restaurantId.isBlank())) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Clears the previous registration and distance baseline, so a restart for a new
        // assignment does not carry over the old route.
        stopTracking()
        previousLocation = null
        val stopIntent = Intent(this, DeliveryLocationService::class.java).setAction(ACTION_STOP)
        val pending = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle("app.example · Delivery")
            .setContentText("Compartiendo ubicación mientras realizas la entrega").setOngoing(true)
            .addAction(0, "Detener", pending).build()
        // Foreground status is entered before tracking begins.
        startForeground(NOTIFICATION_ID, notification)
        startTracking()
        // If the process is killed, the system restarts the service with the same intent, so the
        // assignment id is restored.
        return START_REDELIVER_INTENT
    }

    private fun startTracking() {
        val fine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without either permission, the service stays in the foreground but never publishes.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return
        // Publishes the cached last location right away, if there is one, rather than waiting for
        // the first update.
        @Suppress("MissingPermission") fused.lastLocation.addOnSuccessListener { it?.let(::publishLocation) }
        // Requests updates about every 5 s, no more often than every 2.5 s, and only after the
        // device moves 5 m.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
            .setMinUpdateIntervalMillis(2_500L).setMinUpdateDistanceMeters(5f).build()
        @Suppress("MissingPermission") fused.requestLocationUpdates(request, callback, mainLooper)
    }

    /**
     * Exceptions from removing updates are swallowed, so the stop and destroy paths keep running.
     */
    private fun stopTracking() { runCatching { fused.removeLocationUpdates(callback) } }
    override fun onDestroy() { stopTracking(); super.onDestroy() }
    /**
     * Started only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
    companion object { const val EXTRA_ASSIGNMENT_ID = "assignmentId"; const val ACTION_STOP = "com.oblavan.app.STOP_DELIVERY_TRACKING"; private const val CHANNEL = "oblavan_location"; private const val NOTIFICATION_ID = 2401 }
}
