/*
 * Asks the backend to mark an order's WhatsApp delivery as ready, then returns a fixed Spanish
 * confirmation string.
 */
package com.oblavan.app

import com.oblavan.app.data.BackendApi
import com.oblavan.app.model.RestaurantOrder

suspend fun MainViewModel.markWhatsappDeliveryReadyAction(order: RestaurantOrder): String {
    BackendApi.callOperational("markWhatsappDeliveryReady", mapOf("orderId" to order.id))
    return "Delivery notificado: el pedido está listo para retirar"
}
