/*
 * Identifies the signed-in user and the restaurant their session belongs to.
 */
package com.oblavan.app.data

data class TenantSession(
    val uid: String,
    val restaurantId: String,
    val restaurantCode: String,
    val restaurantName: String,
)
