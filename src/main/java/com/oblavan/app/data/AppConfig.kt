package com.oblavan.app.data

import com.oblavan.app.model.SubscriptionPlan

/**
 * Ajustes de la app. Modo demo por defecto: todo local. El modo comercial (Firebase + backend)
 * se elige con la propiedad de sistema `oblavan.mode=commercial`.
 */
object AppConfig {
    var demoMode: Boolean = System.getProperty("oblavan.mode") != "commercial"
    var commercialBackendEnabled: Boolean = false
    var adsEnabled: Boolean = true
    const val restaurantId: String = "demo-restaurant"
    val playProductIds: Map<SubscriptionPlan, String> = mapOf(
        SubscriptionPlan.BASIC to "oblavan_basic",
        SubscriptionPlan.INTERMEDIATE to "oblavan_intermediate",
        SubscriptionPlan.PREMIUM to "oblavan_premium"
    )
    const val playMonthlyBasePlanId: String = "monthly"
}
