package com.oblavan.app

import com.oblavan.app.model.OrderStatus
import com.oblavan.app.model.PrinterSettings
import com.oblavan.app.model.RestaurantOrder
import com.oblavan.app.model.SalesChannel
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole

internal object WhatsappPrintCombiner {
    /**
     * The flag is true only for ADMIN or STAFF with WhatsApp IA enabled, and a null profile gives
     * false. Because && binds tighter than ||, the expiry check applies only to PRINTING.
     */
    suspend fun combine(
        profile: UserProfile?,
        whatsappAiEnabled: Boolean,
        orders: List<RestaurantOrder>,
        settings: PrinterSettings,
        now: Long
    ): Pair<Boolean, Pair<List<RestaurantOrder>, PrinterSettings>> = Pair(
        (profile?.role in setOf(UserRole.ADMIN, UserRole.STAFF) && whatsappAiEnabled),
        Pair(
            orders.filter { order ->
                // Orders stuck in PRINTING become eligible again once their claim has expired
                order.salesChannel == SalesChannel.WHATSAPP_AI && order.status == OrderStatus.OPEN && (
                    order.printStatus == "PENDING" || order.printStatus == "PRINTING" &&
                        order.printClaimExpiresAt <= now
                    )
            },
            settings
        )
    )
}
