package com.oblavan.app.model

/**
 * Evento del registro de actividad de la plataforma.
 */
data class PlatformActivityEvent(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val detail: String = "",
    val restaurantId: String = "",
    val restaurantCode: String = "",
    val restaurantName: String = "",
    val userUid: String = "",
    val userRole: String = "",
    val createdAt: Long = 0L
)
