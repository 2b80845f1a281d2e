package com.oblavan.app

import com.oblavan.app.data.BackendApi
import com.oblavan.app.model.RestaurantOrder

// Pide al servidor completar el pedido de recogida por WhatsApp.
internal suspend fun completeWhatsappPickupOrderAction(order: RestaurantOrder): String {
    BackendApi.callOperational("completeWhatsappPickupOrder", mapOf("orderId" to order.id))
    // If callOperational throws, the exception propagates and this message is never returned.
    return "Pedido WhatsApp IA entregado y registrado como venta"
}
