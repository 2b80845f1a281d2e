/*
 * Bundles a nullable profile and a boolean flag into a Pair, unchanged and in argument order.
 */
package com.oblavan.app

import com.oblavan.app.model.UserProfile

internal class ProfileFlagPair :
    suspend (UserProfile?, Boolean) -> Pair<UserProfile?, Boolean> {
    override suspend operator fun invoke(
    profile: UserProfile?,
    enabled: Boolean,
): Pair<UserProfile?, Boolean> = Pair(profile, enabled)
}
