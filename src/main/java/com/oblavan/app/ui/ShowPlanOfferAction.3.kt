package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to showPlanOffer; the receiver must be a MainViewModel, or invoke throws
 * ClassCastException.
 */
internal class ShowPlanOfferAction(
    viewModel: Any,
) : FunctionReferenceImpl(0, viewModel, MainViewModel::class.java, "showPlanOffer", "showPlanOffer()V", 0),
    () -> Unit {
    override operator fun invoke() {
        (receiver as MainViewModel).showPlanOffer()
    }
}
