package com.oblavan.app.data

import android.content.Context
import android.net.Uri
import com.oblavan.app.model.MenuProduct
import com.oblavan.app.model.UserProfile
import com.oblavan.app.model.UserRole
import com.oblavan.app.util.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import java.util.UUID

class RestaurantRepository(
    private val context: Context,
    private val local: LocalStore,
) {
    private val _menu = MutableStateFlow<List<MenuProduct>>(emptyList())
    private var current: UserProfile? = null

    private fun copyDemoRestaurantLogo(uri: Uri): Uri {
        // The file name depends only on the extension, so a new logo of the same type replaces the
        // previous one.
        val target = File(File(context.filesDir, "restaurant-profile").apply { mkdirs() }, "logo.${logoExtension(uri)}")
        context.contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "No se pudo leer el logo seleccionado" }
            target.outputStream().use { output -> input.copyTo(output) }
        }
        return Uri.fromFile(target)
    }

    private fun validateRestaurantLogo(uri: Uri) {
        // Called only for its throw, so an unsupported type is rejected before the size check.
        logoExtension(uri)
        // An unknown size (-1) is accepted; only a known size above 5 MB is rejected.
        val size = runCatching {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        }.getOrDefault(-1L)
        if (size > 5L * 1024 * 1024 && size >= 0) throw IllegalArgumentException("El logo debe pesar máximo 5 MB")
    }

    private fun logoExtension(uri: Uri): String {
        val mime = context.contentResolver.getType(uri)?.lowercase()
        return when {
            mime == "image/jpeg" || mime == "image/jpg" -> "jpg"
            mime == "image/png" -> "png"
            mime == "image/webp" -> "webp"
            else -> {
                // Used when the MIME type is missing or unlisted; ".jpeg" is stored as "jpg".
                val path = uri.lastPathSegment.orEmpty().lowercase()
                when {
                    path.endsWith(".jpg") || path.endsWith(".jpeg") -> "jpg"
                    path.endsWith(".png") -> "png"
                    path.endsWith(".webp") -> "webp"
                    else -> throw IllegalStateException("Usa un logo PNG, JPG o WEBP")
                }
            }
        }
    }

    suspend fun saveProduct(product: MenuProduct) {
        // A null profile fails this check too.
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede editar el menú" }
        require(product.name.trim().length >= 2) { "Ingresa el nombre del producto" }
        require(product.price >= 0.0) { "El precio no puede ser negativo" }
        val cleanProduct = product.copy(
            id = product.id.ifBlank { "p-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}" },
            category = product.category.trim().ifBlank { "General" },
            name = product.name.trim(),
            description = product.description.trim(),
            updatedAt = 0,
        )
        if (AppConfig.demoMode) {
            // Replace by id, then re-sort case-insensitively by category, then name.
            _menu.value = (_menu.value.filterNot { it.id == cleanProduct.id } + cleanProduct)
                .sortedBy { it.category.lowercase() + "|" + it.name.lowercase() }
            local.saveMenu(_menu.value); return
        }
        tenantCollection("menu").document(cleanProduct.id).set(cleanProduct.toMap()).awaitResult()
    }

    suspend fun saveImportedProducts(products: List<MenuProduct>): Int {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede editar el menú" }
        // The 200-item cap keeps the import to one batch, well under Firestore's 500-write limit
        // per batch.
        require(products.isNotEmpty() && products.size <= 200) { "No hay productos válidos para importar" }
        val existing = _menu.value.map { it.category.trim().lowercase() + "|" + it.name.trim().lowercase() }.toSet()
        val clean = products.mapNotNull { product ->
            val name = product.name.trim()
            val category = product.category.trim().ifBlank { "General" }
            val key = category.lowercase() + "|" + name.lowercase()
            // Rows matching an existing item by trimmed, case-insensitive "category|name" are
            // dropped silently rather than updated.
            if (name.length < 2 || product.price < 0.0 || key in existing) return@mapNotNull null
            product.copy(
                id = "p-${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(8)}",
                category = category.take(80), name = name.take(120),
                description = product.description.trim().take(300), available = true, updatedAt = 0,
            )
        }.distinctBy { it.category.lowercase() + "|" + it.name.lowercase() }
        // Fails only after filtering, when every row was invalid or already in the menu.
        require(clean.isNotEmpty()) { "Todos los productos detectados ya existen en el menú" }
        if (AppConfig.demoMode) {
            _menu.value = (_menu.value + clean).sortedBy { it.category.lowercase() + "|" + it.name.lowercase() }
            local.saveMenu(_menu.value); return clean.size
        }
        FirebaseFirestore.getInstance().batch().also { batch ->
            clean.forEach { batch.set(tenantCollection("menu").document(it.id), it.toMap()) }
        }.commit().awaitResult()
        return clean.size
    }

    suspend fun deleteProduct(product: MenuProduct) {
        require(current?.role == UserRole.ADMIN) { "Solo Administrador puede eliminar productos" }
        require(product.id.isNotBlank()) { "Producto inválido" }
        if (AppConfig.demoMode) {
            _menu.value = _menu.value.filterNot { it.id == product.id }; local.saveMenu(_menu.value); return
        }
        tenantCollection("menu").document(product.id).delete().awaitResult()
        // The local list changes only after the remote delete succeeds.
        _menu.value = _menu.value.filterNot { it.id == product.id }
    }

}
