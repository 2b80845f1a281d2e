/*
 * Asks the backend to assign delivery for an order by its id and returns a Spanish confirmation
 * naming the assignee.
 */
package com.oblavan.app

import com.oblavan.app.data.BackendApi
import com.oblavan.app.model.RestaurantOrder

internal object WhatsappDeliveryAssigner {
    suspend fun assign(order: RestaurantOrder): String {
        val result = BackendApi.callOperational(
            "assignWhatsappDelivery",
            mapOf("orderId" to order.id)
        )
        // A missing or blank riderName falls back to the word Delivery.
        return "Pedido asignado a ${result["riderName"]?.toString().orEmpty().ifBlank { "Delivery" }}"
    }
}
