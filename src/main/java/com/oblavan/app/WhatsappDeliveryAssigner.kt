package com.oblavan.app

import com.oblavan.app.data.BackendApi
import com.oblavan.app.model.RestaurantOrder

internal object WhatsappDeliveryAssigner {
    suspend fun assign(order: RestaurantOrder): String {
        // The cast throws if the result is not a map.
        val result = BackendApi.callOperational(
            "assignWhatsappDelivery",
            mapOf("orderId" to order.id)
        ) as Map<*, *>
        // A missing or blank riderName shows as "Delivery".
        return "Pedido asignado a ${result["riderName"]?.toString().orEmpty().ifBlank { "Delivery" }}"
    }
}
