/*
 * Fills the ad area for the free plan: when config enables ads and the consent manager allows
 * requests, it builds one anchored adaptive AdView sized to the screen width, loads it once and
 * hosts it through AndroidView. Otherwise it shows a tappable prompt that calls onUpgrade. Both
 * consent flags come from AdsConsentManager flows, so a change in consent recomposes the banner. A
 * privacy button is added below whenever the consent manager says privacy options are required.
 */
package com.oblavan.app.ui

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.oblavan.app.data.AdsConsentManager
import com.oblavan.app.data.AppConfig
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun FreeAdBanner(
    onUpgrade: () -> Unit
) {
    val context = LocalContext.current
    // Collected with lifecycle awareness; if this turns false, the ad branch leaves composition,
    // which forgets the remembered view and runs its onDispose.
    val canRequestAds by AdsConsentManager.canRequestAds.collectAsStateWithLifecycle()
    val privacyOptionsRequired by AdsConsentManager.privacyOptionsRequired.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (AppConfig.adsEnabled && canRequestAds) {
            // Keyed on context, so recompositions reuse the same view and do not repeat loadAd; a
            // new context creates and loads a fresh view.
            val adView = remember(context) {
                AdView(context).apply {
                    adUnitId = "ca-app-pub-0000000000000000/0000000000"
                    val displayMetrics = context.resources.displayMetrics
                    // Width in dp is pixels divided by density, with 320 as the floor: 1080 px at
                    // density 3.0 gives 360, while 900 px at 3.0 gives 300, which is raised to
                    // 320.
                    val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt().coerceAtLeast(320)
                    setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth))
                    // The request is sent only after the unit id and size are set, because AdView
                    // needs both before loading.
                    loadAd(AdRequest.Builder().build())
                }
            }
            // Keyed on the same view, so the old instance is destroyed both when the banner leaves
            // composition and when a context change replaces it.
            DisposableEffect(adView) {
                onDispose {
                    adView.destroy()
                }
            }
            // The factory returns the remembered view rather than building a new one, so the
            // instance shown is the same one that gets destroyed.
            AndroidView(
                factory = { adView },
                modifier = Modifier.fillMaxWidth()
            )
        } else {
            // Shown when ads are off in config or consent does not yet allow requests.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onUpgrade),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Text(
                    text = "Mejora tu plan para quitar los anuncios",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        if (privacyOptionsRequired) {
            // The consent form needs an Activity, so a tap does nothing when the composition's
            // context is not an Activity itself, for example a wrapped context.
            TextButton(
                onClick = {
                    val activity = context as? Activity
                    if (activity != null) {
                        AdsConsentManager.showPrivacyOptions(activity)
                    }
                }
            ) {
                Text("Privacidad")
            }
        }
    }
}
