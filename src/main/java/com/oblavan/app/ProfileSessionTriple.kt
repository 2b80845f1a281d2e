/*
 * Bundles a nullable profile, a nullable tenant session and the chat flag into one Triple, so
 * consumers read them as first, second and third.
 */
package com.oblavan.app

import com.oblavan.app.data.TenantSession
import com.oblavan.app.model.UserProfile

internal class ProfileSessionTriple :
    suspend (UserProfile?, TenantSession?, Boolean) -> Triple<UserProfile?, TenantSession?, Boolean> {
    override suspend operator fun invoke(
    profile: UserProfile?,
    session: TenantSession?,
    chatEnabled: Boolean,
    ): Triple<UserProfile?, TenantSession?, Boolean> =
        Triple(first = profile, second = session, third = chatEnabled)
}
