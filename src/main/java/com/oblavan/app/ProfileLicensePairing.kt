/*
 * Packs a nullable profile and a nullable license into one Pair without checking or altering
 * either.
 */
package com.oblavan.app

import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.UserProfile

internal class ProfileLicensePairing :
    suspend (UserProfile?, RestaurantLicense?) -> Pair<UserProfile?, RestaurantLicense?> {
    override suspend operator fun invoke(
    profile: UserProfile?,
    license: RestaurantLicense?,
    ): Pair<UserProfile?, RestaurantLicense?> = Pair(profile, license)
}
