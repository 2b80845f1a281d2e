/*
 * Builds one product card in a lazy grid from the product at an index. When a quantity map is
 * supplied, the card gets the product's count and decrement and increment actions that edit that
 * map by product id. Without a map, the quantity and both actions are null. Product-click and
 * missing-photo callbacks are wrapped into no-argument actions bound to this product, or left null
 * when absent. Everything is then handed to VisualProductCard.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.oblavan.app.model.MenuProduct

class VisualProductCatalogGridCard(
    private val items: List<MenuProduct>,
    private val quantities: MutableMap<String, Int>?,
    private val onProductClick: ((MenuProduct) -> Unit)?,
    private val onMissingPhotoClick: ((MenuProduct) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
            val product = items[index]
            // Missing entries count as zero when quantities are tracked at all.
            val quantity = quantities?.let { it[product.id] ?: 0 }

            // Each optional callback is remembered only in its non-null branch, keyed on the map or
            // callback and the product.
            val cart = quantities
            val onDecrement: (() -> Unit)?
            if (cart == null) {
                onDecrement = null
            } else {
                // Decrement removes the entry instead of storing zero. A count of 3 becomes 2, a
                // count of 1 drops the id from the map, and an absent id stays absent.
                onDecrement = remember(cart, product) {
                    val decrement: () -> Unit = {
                        val current = cart[product.id] ?: 0
                        if (current > 1) {
                            cart[product.id] = current - 1
                        } else {
                            cart.remove(product.id)
                        }
                    }
                    decrement
                }
            }

            val onIncrement: (() -> Unit)?
            if (cart == null) {
                onIncrement = null
            } else {
                // Increment treats an absent id as 0, so the first tap stores 1 and later taps add
                // one each.
                onIncrement = remember(cart, product) {
                    val increment: () -> Unit = {
                        cart[product.id] = (cart[product.id] ?: 0) + 1
                    }
                    increment
                }
            }

            val productClick = onProductClick
            val onClick: (() -> Unit)?
            if (productClick == null) {
                onClick = null
            } else {
                onClick = remember(productClick, product) {
                    val click: () -> Unit = {
                        productClick(product)
                    }
                    click
                }
            }

            val missingPhotoClick = onMissingPhotoClick
            var onMissingPhoto: (() -> Unit)? = null
            if (missingPhotoClick != null) {
                onMissingPhoto = remember(missingPhotoClick, product) {
                    val click: () -> Unit = {
                        missingPhotoClick(product)
                    }
                    click
                }
            }
            VisualProductCard(
                product,
                quantity,
                onDecrement,
                onIncrement,
                onClick,
                onMissingPhoto,
            )
    }
}
