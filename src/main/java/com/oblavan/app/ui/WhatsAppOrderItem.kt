package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.oblavan.app.MainViewModel
import com.oblavan.app.model.RestaurantOrder

/**
 * Draws WhatsAppAdminOrderCard for the order at each index, passing the same view model to every
 * card.
 */
class WhatsAppOrderItem(
    private val items: List<RestaurantOrder>,
    private val vm: MainViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips when scope and index are reported unchanged; items and vm are not compared here.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val order = items[index]
            composer.startReplaceGroup(-438847829)
            sourceInformation(composer, "CN(it)*4248@219390L30:Screens.kt#xm31wk")
            // Changed flags of 0 leave the card to compare order and vm itself.
            WhatsAppAdminOrderCard(order, vm, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
