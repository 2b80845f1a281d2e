package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calling this runs dismissPlanOffer on the view model given here.
 */
private class DismissPlanOfferFunction(viewModel: MainViewModel) : FunctionReferenceImpl(0, viewModel, MainViewModel::class.java, "dismissPlanOffer", "dismissPlanOffer()V", 0), () -> Unit {
	override fun invoke() = (this.receiver as MainViewModel).dismissPlanOffer()
}
