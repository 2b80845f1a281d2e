/*
 * Covers two services without real system input. A push message's title and body are posted as a
 * notification on the alerts channel. Location fixes, handed straight to the delivery location
 * service's callback, update the stored delivery's position, route and distance in LocalStore.
 */
package com.oblavan.app.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.oblavan.app.data.LocalStore
import com.oblavan.app.model.DeliveryAssignment
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushAndLocationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun pushMessagePostsANotificationOnTheAlertsChannel() {
        val message = RemoteMessage.Builder("oblavan").setData(mapOf("title" to "Nuevo pedido", "body" to "Mesa 4")).build()
        // setupService builds and creates the service, which then gets the message as the
        // messaging service would.
        Robolectric.setupService(OblaVanMessagingService::class.java).onMessageReceived(message)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("oblavan_alerts", notification.channelId)
        assertEquals("Nuevo pedido", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Mesa 4", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    @Test fun demoLocationFixesMoveTheDeliveryAndAddItsDistance() {
        val store = LocalStore(app)
        // The delivery d1 is stored first so the service has a record to update.
        store.saveDeliveries(listOf(DeliveryAssignment(id = "d1")))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The assignmentId extra tells the service which delivery the fixes belong to.
        val service = Robolectric.buildService(DeliveryLocationService::class.java, Intent().putExtra("assignmentId", "d1")).create().startCommand(0, 1).get()
        // There is no GPS here: the fixes are handed to the service's location callback.
        val callback = DeliveryLocationService::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(service) as LocationCallback
        fun fix(lat: Double) = Location("gps").apply { latitude = lat; longitude = -79.9 }
        callback.onLocationResult(LocationResult.create(listOf(fix(-2.1))))
        // 350 / 111 320 degrees of latitude is about 350 m, so the delivery's distance should be
        // about 0.35 km.
        callback.onLocationResult(LocationResult.create(listOf(fix(-2.1 + 350 / 111_320.0))))
        val delivery = store.loadDeliveries().single()
        assertEquals(-2.1 + 350 / 111_320.0, delivery.currentLat, 1e-9)
        assertEquals(0.35, delivery.distanceKm, 0.005)
        // Each fix adds one route point.
        assertEquals(2, delivery.routePoints.size)
    }
}
