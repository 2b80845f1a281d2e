/*
 * Hands each collected profile-and-license pair to the view model's automatic plan offer refresh.
 */
package com.oblavan.app

import com.oblavan.app.model.RestaurantLicense
import com.oblavan.app.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

internal class PlanOfferRefresher(
    private val viewModel: MainViewModel,
) : FlowCollector<Pair<UserProfile?, RestaurantLicense?>> {
    override suspend fun emit(value: Pair<UserProfile?, RestaurantLicense?>) {
        val (profile, license) = value

        // Either value may be null, and it is passed on unchanged.
        viewModel.refreshAutomaticPlanOffer(profile, license)
    }
}
