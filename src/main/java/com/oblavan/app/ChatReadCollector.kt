package com.oblavan.app

import com.oblavan.app.data.AppConfig
import com.oblavan.app.data.TenantSession
import com.oblavan.app.model.UserProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class ChatReadCollector(
    private val scope: CoroutineScope,
    private val viewModel: MainViewModel,
) : FlowCollector<Triple<UserProfile?, TenantSession?, Boolean>> {
    override suspend fun emit(
        value: Triple<UserProfile?, TenantSession?, Boolean>,
    ) {
        val (profile, session, chatEnabled) = value

        // Chat counts as active only when profile and session both exist and the flag is set.
        val active = profile != null && session != null && chatEnabled

        // Token registration is skipped in demo mode; failures are swallowed so chat state below
        // still updates.
        if (active && !AppConfig.demoMode) {
            runCatching {
                viewModel.repo.registerDeviceToken(profile!!.uid)
            }
        }

        viewModel.repo.setTeamChatEnabled(active)

        viewModel._chatLastRead.value =
            if (active) {
                viewModel.chatReadStore.lastRead(
                    restaurantId = session!!.restaurantId,
                    uid = profile!!.uid
                )
            } else {
                // Inactive chat resets last-read to zero.
                0L
            }
    }
}
