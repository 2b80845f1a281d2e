package com.oblavan.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.oblavan.app.MainViewModel
import com.oblavan.app.model.UserProfile

/**
 * Renders the profile at index as a full-width outlined card. Every row receives the same deleting
 * state object rather than a state of its own.
 */
private class AdminSettingsItem(
    private val items: List<UserProfile>,
    private val vm: MainViewModel,
    private val deleting: MutableState<UserProfile?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val profile = items[index]

        CeviOutlinedCard(
            Modifier.fillMaxWidth(),
            content = AdminSettingsCardContent(
                profile = profile,
                vm = vm,
                deleting = deleting,
            ),
        )
    }
}
