package com.oblavan.app.model

/** Origen del pago de una compra. */
enum class PaymentProvider { GOOGLE_PLAY, MANUAL }
