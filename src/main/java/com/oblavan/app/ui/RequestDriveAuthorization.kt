package com.oblavan.app.ui

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import com.oblavan.app.MainViewModel
import com.oblavan.app.service.DriveAuthorizationCoordinator

private suspend fun requestDriveAuthorization(
    coordinator: DriveAuthorizationCoordinator,
    activity: Activity,
    vm: MainViewModel,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
) {
    // Any throwable from authorize reaches driveAuthorizationFailed, with its message or a
    // fallback text.
    runCatching { coordinator.authorize(activity) }
        .onSuccess { authorization ->
            if (authorization.requiresUserConsent) {
                val resolution = authorization.resolution
                if (resolution != null) {
                    // The launcher shows the consent screen; its result goes wherever the launcher
                    // was registered.
                    launcher.launch(IntentSenderRequest.Builder(resolution.intentSender).build())
                } else {
                    vm.driveAuthorizationFailed("Google no devolvió la autorización")
                }
            } else {
                // A missing token is passed on as an empty string, never as null.
                vm.completeDriveAuthorization(authorization.accessToken.orEmpty())
            }
        }
        .onFailure { throwable ->
            vm.driveAuthorizationFailed(throwable.message ?: "No se pudo conectar Google Drive")
        }
}
