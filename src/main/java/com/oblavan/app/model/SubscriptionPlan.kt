/*
 * Ranks subscription tiers by declaration order, from FREE up to PREMIUM.
 */
package com.oblavan.app.model

enum class SubscriptionPlan { FREE, BASIC, INTERMEDIATE, PREMIUM }
