package com.oblavan.app.ui

import com.oblavan.app.model.UserRole

/**
 * One login role choice, with its display label, username and icon.
 */
private data class LoginRoleOption(
    val role: UserRole,
    val label: String,
    val username: String,
    val icon: String
)
