/*
 * Requests the Drive appdata and file scopes through Google Identity authorization and turns the
 * outcome into a DriveAuthorizationGrant. authorize returns either a token directly or a
 * PendingIntent that the caller must launch for consent. The caller then passes that activity
 * result to finishAuthorization to get the token. Both paths require that both scopes were granted
 * and that a non-blank token came back, and they throw otherwise. clearInvalidToken drops a
 * rejected token so that a later authorize can obtain a fresh one.
 */
package com.oblavan.app.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.oblavan.app.util.awaitResult
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope

class DriveAuthorizationCoordinator {
    suspend fun authorize(activity: Activity): DriveAuthorizationGrant {
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(
                Scope("https://www.googleapis.com/auth/drive.appdata"),
                Scope("https://www.googleapis.com/auth/drive.file")
            ))
            .build()
        val result = Identity.getAuthorizationClient(activity).authorize(request).awaitResult()
        // A resolution means the user still has to consent, so no token is read yet.
        return if (result.hasResolution()) {
            DriveAuthorizationGrant(resolution = requireNotNull(result.pendingIntent) {
                "Google indicó consentimiento sin resolución"
            })
        } else {
            DriveAuthorizationGrant(
                accessToken = result.requireDriveToken()
            )
        }
    }

    fun finishAuthorization(context: Context, resultData: Intent?): String {
        val result = Identity.getAuthorizationClient(context)
            .getAuthorizationResultFromIntent(
                requireNotNull(resultData) { "Google no devolvió el resultado de autorización" }
            )
        return result.requireDriveToken()
    }

    suspend fun clearInvalidToken(activity: Activity, invalidAccessToken: String) {
        // Blank tokens are ignored rather than sent to the client.
        if (invalidAccessToken.isBlank()) return
        Identity.getAuthorizationClient(activity).clearToken(
            ClearTokenRequest.builder().setToken(invalidAccessToken).build()
        ).awaitResult()
    }

    /**
     * require throws IllegalArgumentException if either scope is missing; for example, granting
     * only drive.file fails here.
     */
    private fun AuthorizationResult.requireDriveToken(): String {
        val grantedScopes = grantedScopes.toSet()
        require(REQUIRED_DRIVE_SCOPES.all(grantedScopes::contains)) {
            "Google Drive necesita permiso para respaldos y reportes; vuelve a autorizar ambos accesos"
        }
        return requireToken(accessToken)
    }

    /**
     * error throws IllegalStateException for a null or blank token.
     */
    private fun requireToken(token: String?): String {
        return token?.takeIf(String::isNotBlank)
            ?: error("Google no devolvió un token temporal de Drive")
    }

    companion object {
        private val REQUIRED_DRIVE_SCOPES = setOf(
            "https://www.googleapis.com/auth/drive.appdata",
            "https://www.googleapis.com/auth/drive.file"
        )
    }
}
