/*
 * One restaurant's account record with identity, owner details, license, activity counters and a
 * demo flag; every field has a default, so it builds without arguments.
 */
package com.oblavan.app.model

data class RestaurantAccount(
    val restaurantId: String = "",
    val restaurantCode: String = "",
    val name: String = "",
    val ownerEmail: String = "",
    val phone: String = "",
    val profileCompleted: Boolean = false,
    val license: RestaurantLicense = RestaurantLicense(),
    val createdAt: Long = 0L,
    val lastAccessAt: Long = 0L,
    val ownerName: String = "",
    val ownerTaxId: String = "",
    val loginCount: Long = 0L,
    val registeredUserCount: Long = 0L,
    val isDemo: Boolean = false
)
