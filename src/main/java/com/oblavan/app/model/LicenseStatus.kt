/*
 * Lists seven license states as plain constants without attached behavior.
 */
package com.oblavan.app.model

enum class LicenseStatus { FREE, TRIAL, ACTIVE, PAST_DUE, SUSPENDED, CANCELLED, EXPIRED }
