/*
 * Holds one user's account request as immutable data; since every property has a default, Kotlin
 * also provides a no-argument constructor.
 */
package com.oblavan.app.model

data class AccountRequest(
    val id: String = "",
    val userUid: String = "",
    val userName: String = "",
    val role: String = "",
    val type: String = "NAME",
    val requestedDisplay: String = "",
    val status: String = "PENDING",
    val createdAt: Long = 0,
    val reviewedAt: Long = 0,
    val result: String = ""
)
