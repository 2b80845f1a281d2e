package com.oblavan.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.oblavan.app.model.MenuProduct

/**
 * Draws one VisualProductCard per index. A null quantities map gives a null count and no increment
 * or decrement actions; null click callbacks are passed on as null.
 */
class VisualProductCatalogGridCard(
    private val items: List<MenuProduct>,
    private val quantities: MutableMap<String, Int>?,
    private val onProductClick: ((MenuProduct) -> Unit)?,
    private val onMissingPhotoClick: ((MenuProduct) -> Unit)?,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE", "UNCHECKED_CAST")
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)"
                )
            }
            val product = items[index]
            composer.startReplaceGroup(889728400)
            sourceInformation(composer, "CN(product)*325@15574L593:Screens.kt#xm31wk")
            // Missing entries count as zero when quantities are tracked at all.
            val quantity = quantities?.let { it[product.id] ?: 0 }

            // Each optional callback sits in its own group, with a different key for the null and
            // non-null branch, so switching branches never picks up the other branch's remembered
            // value.
            val cart = quantities
            val onDecrement: (() -> Unit)?
            if (cart == null) {
                composer.startReplaceGroup(889897875)
                composer.endReplaceGroup()
                onDecrement = null
            } else {
                composer.startReplaceGroup(889897876)
                sourceInformation(composer, "*328@15767L68")
                sourceInformationMarkerStart(composer, -568829352, "CC(remember):Screens.kt#9igjgp")
                // changedInstance compares the map by identity, so a new map instance rebuilds the
                // lambda even if its contents are equal.
                val invalid = composer.changedInstance(cart) or composer.changed(product as Any?)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    val decrement: () -> Unit = {
                        val current = cart[product.id] ?: 0
                        if (current > 1) {
                            cart[product.id] = current - 1
                        } else {
                            cart.remove(product.id)
                        }
                    }
                    remembered = decrement
                    composer.updateRememberedValue(remembered)
                }
                onDecrement = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }

            val onIncrement: (() -> Unit)?
            if (cart == null) {
                composer.startReplaceGroup(890023177)
                composer.endReplaceGroup()
                onIncrement = null
            } else {
                composer.startReplaceGroup(890023178)
                sourceInformation(composer, "*329@15894L46")
                sourceInformationMarkerStart(composer, -1600290591, "CC(remember):Screens.kt#9igjgp")
                val invalid = composer.changedInstance(cart) or composer.changed(product as Any?)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    val increment: () -> Unit = {
                        cart[product.id] = (cart[product.id] ?: 0) + 1
                    }
                    remembered = increment
                    composer.updateRememberedValue(remembered)
                }
                onIncrement = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }

            val productClick = onProductClick
            val onClick: (() -> Unit)?
            if (productClick == null) {
                composer.startReplaceGroup(890127926)
                composer.endReplaceGroup()
                onClick = null
            } else {
                composer.startReplaceGroup(890127927)
                sourceInformation(composer, "*330@16012L21")
                sourceInformationMarkerStart(composer, 1129618900, "CC(remember):Screens.kt#9igjgp")
                val invalid = composer.changed(productClick) or composer.changed(product as Any?)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    val click: () -> Unit = {
                        productClick(product)
                    }
                    remembered = click
                    composer.updateRememberedValue(remembered)
                }
                onClick = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
            }

            val missingPhotoClick = onMissingPhotoClick
            // Unlike the blocks above, both branches here share the single endReplaceGroup below
            // the if.
            var onMissingPhoto: (() -> Unit)? = null
            if (missingPhotoClick == null) {
                composer.startReplaceGroup(890237046)
            } else {
                composer.startReplaceGroup(890237047)
                sourceInformation(composer, "*331@16122L21")
                sourceInformationMarkerStart(composer, 98157683, "CC(remember):Screens.kt#9igjgp")
                val invalid = composer.changed(missingPhotoClick) or composer.changed(product as Any?)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    val click: () -> Unit = {
                        missingPhotoClick(product)
                    }
                    remembered = click
                    composer.updateRememberedValue(remembered)
                }
                onMissingPhoto = remembered as () -> Unit
                sourceInformationMarkerEnd(composer)
            }
            composer.endReplaceGroup()
            // Changed flags of 0 leave VisualProductCard to compare every argument itself.
            VisualProductCard(
                product,
                quantity,
                onDecrement,
                onIncrement,
                onClick,
                onMissingPhoto,
                composer,
                0,
            )
            // Closes the per-product group opened with key 889728400.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
