/*
 * Holds one note with its sender, quantity and review state; unset fields default to type
 * Producto, role STAFF, quantity one and unreviewed.
 */
package com.oblavan.app.model

data class AdminNote(
    val id: String = "",
    val type: String = "Producto",
    val subject: String = "",
    val status: String = "",
    val quantity: Int = 1,
    val comment: String = "",
    val sentByUid: String = "",
    val sentByName: String = "",
    val senderRole: String = "STAFF",
    val createdAt: Long = 0L,
    val reviewed: Boolean = false,
    val reviewedAt: Long = 0L
)
