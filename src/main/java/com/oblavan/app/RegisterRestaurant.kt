package com.oblavan.app

import android.net.Uri
import com.oblavan.app.model.UserRole

suspend fun MainViewModel.registerRestaurant(
        ownerName: String,
        ownerTaxId: String,
        restaurantName: String,
        phone: String,
        countryCode: String,
        username: String,
        password: String,
        verificationCode: String,
        logoUri: Uri?
    ): String {
        // All checks run before any network call; each failure throws IllegalArgumentException
        // with its message.
        require(ownerName.trim().length >= 5) { "Ingresa tus nombres y apellidos" }
        val taxDigits = ownerTaxId.filter(Char::isDigit).length
        // Only digits count, so "17-1234567-8" has 10 and passes.
        require(taxDigits in 10..13) { "Ingresa una cédula o RUC válido" }
        require(restaurantName.trim().length >= 3) { "Ingresa el nombre del restaurante" }
        require(phone.filter(Char::isDigit).length >= 7) { "Ingresa un celular válido" }
        require(countryCode.isNotBlank()) { "Selecciona el país del restaurante" }
        // The length is checked after trimming, but the untrimmed username is sent.
        require(username.trim().length in 3..32) { "El usuario Admin debe tener entre 3 y 32 caracteres" }
        require(password.length >= 5) { "La contraseña debe tener al menos 5 caracteres" }
        require(verificationCode.length in 4..32) { "El código privado debe tener entre 4 y 32 caracteres" }

        val registration = auth.registerRestaurantAdmin(
            ownerName = ownerName,
            ownerTaxId = ownerTaxId,
            restaurantName = restaurantName,
            phone = phone,
            username = username,
            password = password,
            verificationCode = verificationCode
        )
        // The repo runs with the new profile only long enough to save the restaurant profile.
        repo.start(registration.profile)
        // The address starts empty, and countryCode is stored only here, not in registration.
        repo.saveRestaurantProfile(
            name = restaurantName,
            address = "",
            phone = phone,
            logoUri = logoUri,
            ownerName = ownerName,
            ownerTaxId = ownerTaxId,
            countryCode = countryCode
        )
        repo.stop()

        // The admin stays pending until fingerprint or private-code verification.
        pendingAdmin = registration.profile
        rememberPendingAdmin = true
        _pendingAdminVerificationRole.value = UserRole.ADMIN
        _superAdminBiometricRequired.value = false
        _registrationRestaurantCode.value = registration.restaurantCode
        _registrationStep.value = 1
        return "Registro completado. Verifica con huella o con tu código privado."
    }
