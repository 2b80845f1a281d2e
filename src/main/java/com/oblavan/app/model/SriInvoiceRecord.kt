/*
 * Holds one invoice record tied to an order, with its access key, numbering, buyer, amounts,
 * authorization result, email state and document flags.
 */
package com.oblavan.app.model

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor, and a
 * bare record starts as SIGNED in TEST with PENDING email.
 */
data class SriInvoiceRecord(
    val id: String = "",
    val orderId: String = "",
    val environment: SriEnvironment = SriEnvironment.TEST,
    val accessKey: String = "",
    val invoiceNumber: String = "",
    val sequence: Int = 0,
    val status: SriInvoiceStatus = SriInvoiceStatus.SIGNED,
    val buyerName: String = "",
    val buyerIdentification: String = "",
    val buyerEmail: String = "",
    val subtotal: Double = 0.0,
    val iva: Double = 0.0,
    val total: Double = 0.0,
    val authorizationNumber: String = "",
    val authorizationDate: Long = 0L,
    val messages: List<String> = emptyList(),
    val attempts: Int = 0,
    val emailStatus: SriEmailStatus = SriEmailStatus.PENDING,
    val rideAvailable: Boolean = false,
    val xmlAvailable: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
