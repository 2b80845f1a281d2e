package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to refreshWhatsappConfiguration; the receiver must be a MainViewModel, or invoke
 * throws ClassCastException on call.
 */
internal class RefreshWhatsappConfigurationAction(
    viewModel: Any,
) : FunctionReferenceImpl(
    0,
    viewModel,
    MainViewModel::class.java,
    "refreshWhatsappConfiguration",
    "refreshWhatsappConfiguration()V",
    0
),
    () -> Unit {
    override operator fun invoke() {
        (receiver as MainViewModel).refreshWhatsappConfiguration()
    }
}
