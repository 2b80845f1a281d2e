/*
 * Returns true only when the profile's role is ADMIN or STAFF and the flag is set.
 */
package com.oblavan.app

import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole

internal class AdminStaffCheck :
    suspend (UserProfile?, Boolean) -> Boolean {
    override suspend operator fun invoke(
    profile: UserProfile?,
    enabled: Boolean,
    ): Boolean =
        (profile?.role == UserRole.ADMIN || profile?.role == UserRole.STAFF) &&
            enabled
}
