/*
 * Holds a user's account record; every property has a default, so no constructor argument is
 * required.
 */
package com.oblavan.app.model

data class UserProfile(
    val uid: String = "",
    val username: String = "",
    val displayName: String = "",
    val role: UserRole = UserRole.STAFF,
    val active: Boolean = true,
    val photoUrl: String = "",
    val mustChangePassword: Boolean = false,
    val systemAccount: Boolean = false
)
