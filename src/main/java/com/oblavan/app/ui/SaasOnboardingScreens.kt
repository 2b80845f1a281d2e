/*
 * Holds the fixed Spanish text for onboarding, trial and paywall screens as composable lambdas in
 * one object, so callers pass them straight into content slots instead of writing Text calls
 * inline. The receiver type of each lambda decides where it can go: RowScope ones fit row-scoped
 * slots such as button content, LazyItemScope ones fit lazy list items, and lambdas with no
 * receiver fit anywhere. The styled labels read typography or colors from MaterialTheme when they
 * compose, so they take the theme of the place where they are invoked.
 */
package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each property is a lambda created once with the object, and nothing renders until a caller
 * invokes one during composition.
 */
internal object SaasOnboardingScreens {
    /**
     * The padding is applied to the Text itself, so any background or border the caller draws
     * around it also covers the 12 by 7 dp of space.
     */
    val premiumBadgeLabel: @Composable () -> Unit = {
        Text("PREMIUM \u00b7 24H", modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp), color = orange, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
    val previousButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Anterior")
    }
    val skipGuideLabel: @Composable RowScope.() -> Unit = {
        Text("Saltar gu\u00eda")
    }
    /**
     * This label has no receiver, so any composable slot can hold it, and its white text needs a
     * contrasting container behind it to stay readable.
     */
    val continueLabel: @Composable () -> Unit = {
        Text("Continuar", modifier = Modifier.padding(10.dp), color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
    val trialNoCardNote: @Composable () -> Unit = {
        Text("Tu prueba no requiere tarjeta y termina autom\u00e1ticamente en Free.", modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodySmall)
    }
    /**
     * fillMaxWidth combined with centered text alignment centers the note across the whole item
     * width instead of only the text's own width.
     */
    val googlePlayBillingNote: @Composable LazyItemScope.() -> Unit = {
        Text("Google Play procesa el pago de forma segura. La suscripci\u00f3n se renueva cada mes hasta que la canceles desde Play Store.", modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
    val continueWithGooglePlayLabel: @Composable RowScope.() -> Unit = {
        Text("Continuar con Google Play")
    }
    val notNowLabel: @Composable RowScope.() -> Unit = {
        Text("Ahora no")
    }
    val phoneEmoji: @Composable () -> Unit = {
        Text(text = "\ud83d\udcf2", fontSize = 34.sp)
    }
    val closeIconLabel: @Composable RowScope.() -> Unit = {
        Text("\u2715", fontWeight = FontWeight.Bold)
    }
    /**
     * The body text uses cream at 0.78 alpha so that it reads as secondary to the creamSoft title
     * above it, with 7 dp between the two lines.
     */
    val premiumBenefitsSection: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start) {
            Text("Premium te ofrece los mejores beneficios.", color = creamSoft, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Aprovecha el plan que m\u00e1s se adapte a tu negocio. Sin publicidad y con todas las funcionalidades.", color = cream.copy(alpha = 0.78f), style = MaterialTheme.typography.bodyMedium)
        }
    }
    val buyNowLabel: @Composable RowScope.() -> Unit = {
        Text("Comprar ahora", fontWeight = FontWeight.Bold)
    }
    /**
     * The three Text calls have no layout container of their own, so the parent that invokes this
     * lambda decides how they are arranged.
     */
    val freeVersionHeader: @Composable LazyItemScope.() -> Unit = {
        Text("VERSI\u00d3N FREE", color = orange, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp, style = MaterialTheme.typography.labelMedium)
        Text("Reporte del d\u00eda", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("Resumen actualizado con los pedidos cobrados hoy.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    val savePdfLabel: @Composable RowScope.() -> Unit = {
        Text("Guardar reporte diario en PDF")
    }
    val viewPlansLabel: @Composable RowScope.() -> Unit = {
        Text("Ver planes y desbloquear funciones", fontWeight = FontWeight.Bold)
    }
}
