/*
 * Holds one delivery of an order by a rider: client contact and destination, the rider's current
 * position, order lines and total, payment method, timestamps, travelled route and sales channel.
 * Every property has a default, so an instance can be built with no arguments.
 */
package com.oblavan.app.model

/**
 * As a data class, equals and copy cover every property, including the items and routePoints
 * lists.
 */
data class DeliveryAssignment(
    val id: String = "",
    val orderId: String = "",
    val assignedUid: String = "",
    val riderName: String = "",
    val clientName: String = "",
    val clientPhone: String = "",
    val address: String = "",
    val destinationLat: Double = 0.0,
    val destinationLng: Double = 0.0,
    val currentLat: Double = 0.0,
    val currentLng: Double = 0.0,
    val status: DeliveryStatus = DeliveryStatus.ASSIGNED,
    val items: List<OrderLine> = emptyList(),
    val total: Double = 0.0,
    val paymentMethod: PaymentMethod = PaymentMethod.CASH,
    val assignedAt: Long = 0L,
    val startedAt: Long = 0L,
    val deliveredAt: Long = 0L,
    val distanceKm: Double = 0.0,
    val routePoints: List<DeliveryRoutePoint> = emptyList(),
    val locationUpdatedAt: Long = 0L,
    val cashClosureId: String = "",
    val accountedAt: Long = 0L,
    // canal de venta
    val salesChannel: SalesChannel = SalesChannel.DELIVERY
)
