package com.oblavan.app.model

/**
 * Perfil del restaurante con datos del titular y logo.
 */
data class RestaurantProfile(
    val name: String = "",                 // Nombre visible del local
    val address: String = "",              // Dirección del local
    val phone: String = "",                // Teléfono principal
    val countryCode: String = "EC",        // País del local
    val logoUrl: String = "",              // URL del logo (opcional)
    val logoStoragePath: String = "",      // Ruta del logo en el almacenamiento
    val profileCompleted: Boolean = false,
    val loaded: Boolean = false,
    val updatedAt: Long = 0L,
    val ownerName: String = "",            // Nombre del titular
    val ownerTaxId: String = ""           // Identificación fiscal del titular
) {
    /**
     * Uses logoUrl unless it is blank or whitespace, then logoStoragePath; yields an empty string
     * when both are blank.
     */
    val logoSource: String get() = logoUrl.ifBlank { logoStoragePath }
    /**
     * Ignores case, so "ec" also matches; a profile built with defaults counts as Ecuador.
     */
    val isEcuador: Boolean get() = countryCode.equals("EC", ignoreCase = true)

    /** true si el perfil está cargado, marcado como completo y tiene nombre, teléfono y país. */
    val isComplete: Boolean
        get() = loaded && profileCompleted &&
                name.isNotBlank() && phone.isNotBlank() && countryCode.isNotBlank()
}
