/*
 * Holds a customer's names, tax id, contact details and timestamps; every field defaults to empty
 * or zero.
 */
package com.oblavan.app.model

data class RestaurantCustomer(
    val id: String = "",
    val names: String = "",
    val taxId: String = "",
    val address: String = "",
    val phone: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val email: String = "",
)
