package com.oblavan.app

/**
 * Each access returns a function reference bound to this view model.
 */
val MainViewModel.playBilling get() = this::verifyGooglePlayPurchase
