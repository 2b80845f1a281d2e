package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to connectWhatsappWithMeta; the receiver must be a MainViewModel, or invoke
 * throws ClassCastException.
 */
internal class ConnectWhatsappWithMetaAction(
    viewModel: Any,
) : FunctionReferenceImpl(
    0,
    viewModel,
    MainViewModel::class.java,
    "connectWhatsappWithMeta",
    "connectWhatsappWithMeta()V",
    0
),
    () -> Unit {
    override operator fun invoke() {
        (receiver as MainViewModel).connectWhatsappWithMeta()
    }
}
