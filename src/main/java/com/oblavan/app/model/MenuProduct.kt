package com.oblavan.app.model

/** Producto del catálogo (restaurante). */
data class MenuProduct(
    val id: String = "",
    val category: String = "",
    val name: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val stock: Int = 0,
    val active: Boolean = true,
    val imageUrl: String = ""
)
