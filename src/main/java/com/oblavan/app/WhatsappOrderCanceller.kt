/*
 * Cancels a WhatsApp order through the backend by its id and returns a fixed Spanish confirmation.
 */
package com.oblavan.app

import com.oblavan.app.data.BackendApi
import com.oblavan.app.model.RestaurantOrder

internal object WhatsappOrderCanceller {
    suspend fun cancel(order: RestaurantOrder): String {
        BackendApi.callOperational("cancelWhatsappOrder", mapOf("orderId" to order.id))
        // This message is returned only if the backend call completes without throwing.
        return "Pedido WhatsApp IA cancelado"
    }
}
