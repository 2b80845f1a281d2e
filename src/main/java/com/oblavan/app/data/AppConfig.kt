package com.oblavan.app.data

import com.oblavan.app.model.SubscriptionPlan

/**
 * Ajustes de la app. Modo demo por defecto: todo local. El modo comercial (Firebase + backend)
 * se elige con la propiedad de sistema `oblavan.mode=commercial`; su backend, con `oblavan.backend.url`.
 */
object AppConfig {
    var demoMode: Boolean = System.getProperty("oblavan.mode") != "commercial"
    /** The commercial backend's address; the `oblavan.backend.url` property points a run at a server. */
    val commercialBackendUrl: String
        get() = System.getProperty("oblavan.backend.url") ?: "https://backend.example/functions/v1/commercial-api"
    /** Open only when a run names its backend through `oblavan.backend.url`. */
    val commercialBackendEnabled: Boolean
        get() = System.getProperty("oblavan.backend.url") != null
    var adsEnabled: Boolean = true
    const val restaurantId: String = "demo-restaurant"
    val playProductIds: Map<SubscriptionPlan, String> = mapOf(
        SubscriptionPlan.BASIC to "oblavan_basic",
        SubscriptionPlan.INTERMEDIATE to "oblavan_intermediate",
        SubscriptionPlan.PREMIUM to "oblavan_premium"
    )
    const val playMonthlyBasePlanId: String = "monthly"
}
