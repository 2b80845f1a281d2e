/*
 * Holds either a Drive access token or a consent PendingIntent.
 */
package com.oblavan.app.service

import android.app.PendingIntent

data class DriveAuthorizationGrant(
    val accessToken: String? = null,
    val resolution: PendingIntent? = null
) {
    val requiresUserConsent: Boolean get() = resolution != null
}
