package com.oblavan.app.data

import com.oblavan.app.model.UserProfile

/**
 * Result of registering a restaurant and its admin. The admin still has to pass the second step
 * (fingerprint or private code) before the session starts.
 */
data class AdminInternalOnboardingResult(
    val profile: UserProfile,
    val restaurantId: String,
    val restaurantCode: String,
    val restaurantName: String,
    val adminVerificationRequired: Boolean,
)
