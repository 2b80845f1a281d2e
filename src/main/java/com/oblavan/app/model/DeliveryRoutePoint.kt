/*
 * One timestamped latitude and longitude sample, the element type of routePoints.
 */
package com.oblavan.app.model

data class DeliveryRoutePoint(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val timestamp: Long = 0L
)
