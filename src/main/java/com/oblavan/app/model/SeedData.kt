/*
 * Supplies starting data: eight tables, an empty menu and four users, one per role.
 */
package com.oblavan.app.model

object SeedData {
    /**
     * Builds ids "t1" to "t8" that match table numbers 1 to 8.
     */
    fun tables(): List<RestaurantTable> = (1..8).map { RestaurantTable("t$it", it) }
    fun menu(): List<MenuProduct> = emptyList()

    /**
     * Only the SUPER_ADMIN entry sets systemAccount.
     */
    fun users(): List<UserProfile> = listOf(
        UserProfile("superadmin-local", "superadmin01", "Propietario de la plataforma", UserRole.SUPER_ADMIN, systemAccount = true),
        UserProfile("admin-demo", "demo01", "Administrador Demo", UserRole.ADMIN),
        UserProfile("staff-demo", "meserodemo01", "Mesero Demo", UserRole.STAFF),
        UserProfile("delivery-demo", "deliverydemo01", "Delivery Demo", UserRole.DELIVERY)
    )
}
