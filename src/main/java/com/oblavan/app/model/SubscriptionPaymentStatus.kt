/*
 * Lists the states of a subscription payment; new payments default to PENDING.
 */
package com.oblavan.app.model

enum class SubscriptionPaymentStatus { PENDING, APPROVED, REJECTED, CANCELLED }
