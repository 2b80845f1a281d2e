package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calling this runs showPlanOffer on the view model given here.
 */
private class ShowPlanOfferFunction(viewModel: MainViewModel) : FunctionReferenceImpl(0, viewModel, MainViewModel::class.java, "showPlanOffer", "showPlanOffer()V", 0), () -> Unit {
	override fun invoke() = (this.receiver as MainViewModel).showPlanOffer()
}
