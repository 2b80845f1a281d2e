package com.oblavan.app.model

/** Ciclo de vida de una orden de delivery. */
enum class DeliveryStatus { ASSIGNED, EN_ROUTE, DELIVERED, CANCELLED }
