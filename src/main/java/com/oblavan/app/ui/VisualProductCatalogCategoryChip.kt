package com.oblavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one FilterChip per category index; clicking it writes that category into categoryState,
 * which marks it selected.
 */
class VisualProductCatalogCategoryChip(
    private val items: List<String>,
    private val categoryState: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE", "UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits under 6 carry the scope's change state; if the caller left them unset, check here:
        // 4 means changed, 2 unchanged.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Same for the index under bits 48: 32 means changed, 16 unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Runs the body unless the bits under mask 147 equal exactly 146; otherwise the chip is
        // kept as previously drawn.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            val category = items[index]
            composer.startReplaceGroup(-1523568334)
            sourceInformation(composer, "CN(value)*283@13614L20,283@13636L15,283@13584L68:Screens.kt#xm31wk")
            // Read on every run so the chip reflects the current selection even when onClick is
            // reused.
            val selected = categoryState.value == category
            sourceInformationMarkerStart(composer, -1434619775, "CC(remember):Screens.kt#9igjgp")
            // The click lambda is rebuilt only when the state object or the category changes;
            // otherwise the stored instance is reused, so FilterChip keeps receiving the same
            // onClick.
            val invalid = composer.changed(categoryState) or composer.changed(category as Any?)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val selectCategory: () -> Unit = {
                    categoryState.value = category
                }
                remembered = selectCategory
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            val label: @Composable () -> Unit = {
                Text(category)
            }
            FilterChip(
                selected,
                onClick,
                rememberComposableLambda(822831354, true, label, composer, 54),
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                composer,
                384,
                0,
                4088,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
