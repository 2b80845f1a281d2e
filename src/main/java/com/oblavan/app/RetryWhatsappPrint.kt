/*
 * Asks the backend to resend an order's WhatsApp print, keyed by order id, then returns a fixed
 * Spanish confirmation.
 */
package com.oblavan.app

import com.oblavan.app.data.BackendApi
import com.oblavan.app.model.RestaurantOrder

suspend fun MainViewModel.retryWhatsappPrintAction(order: RestaurantOrder): String {
    BackendApi.callOperational("retryWhatsappPrint", mapOf("orderId" to order.id))
    // This text is returned once the suspending call returns, whatever value that call produced.
    return "Comanda enviada nuevamente a Cocina"
}
