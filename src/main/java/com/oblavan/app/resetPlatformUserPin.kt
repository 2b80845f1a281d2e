package com.oblavan.app

import com.oblavan.app.model.PlatformUserAccount

suspend fun MainViewModel.resetPlatformUserPin(temporaryPin: String, user: PlatformUserAccount): String {
    val normalized = temporaryPin.trim()
    // The trimmed PIN must be 5 to 12 digits; otherwise this throws before any reset call.
    require(normalized.length in 5..12 && normalized.all { it.isDigit() }) {
        "El PIN temporal debe tener entre 5 y 12 números"
    }
    subscriptions.resetPlatformUserPin(user, normalized)
    return "PIN temporal actualizado. Entrégalo al usuario por un canal seguro."
}
