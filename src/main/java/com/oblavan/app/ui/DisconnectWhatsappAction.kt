package com.oblavan.app.ui

import com.oblavan.app.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to disconnectWhatsapp; the receiver must be a MainViewModel, or invoke throws
 * ClassCastException.
 */
internal class DisconnectWhatsappAction(
    viewModel: Any,
) : FunctionReferenceImpl(0, viewModel, MainViewModel::class.java, "disconnectWhatsapp", "disconnectWhatsapp()V", 0),
    () -> Unit {
    override operator fun invoke() {
        (receiver as MainViewModel).disconnectWhatsapp()
    }
}
