package com.oblavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Slot contents are kept as top-level lambdas, so every caller shares one instance instead of
 * creating a new lambda at each call site.
 */
private val restaurantCountryLabel: @Composable () -> Unit = {
    Text("País del restaurante")
}

private val searchProductLabel: @Composable () -> Unit = {
    Text("Buscar producto")
}

private val searchIcon: @Composable () -> Unit = {
    Text("⌕", fontSize = 20.sp)
}

private val allLabel: @Composable () -> Unit = {
    Text("Todos")
}

private val minusIcon: @Composable () -> Unit = {
    Text("−", fontWeight = FontWeight.Bold)
}

private val plusIcon: @Composable () -> Unit = {
    Text("+", fontWeight = FontWeight.Bold)
}

private val loadingIndicator: @Composable () -> Unit = {
    CircularProgressIndicator(modifier = Modifier.padding(18.dp))
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, which place their content
 * in a Row.
 */
private val gotItButtonText: @Composable RowScope.() -> Unit = {
    Text("Entendido")
}

/**
 * The circle uses the glyph's own color at 13% alpha, so a full-strength letter sits on a faint
 * tint of the same hue.
 */
private val infoIcon: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .size(46.dp)
            .background(orange.copy(alpha = 0.13f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text("i", color = orange, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
    }
}

private val continueWithDriveText: @Composable RowScope.() -> Unit = {
    Text("Continuar con Drive")
}

private val notNowText: @Composable RowScope.() -> Unit = {
    Text("Ahora no")
}

/**
 * This follows the info icon's layout, 2 dp larger and with alpha 0.14.
 */
private val cloudIcon: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .size(48.dp)
            .background(ceviTeal.copy(alpha = 0.14f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text("☁", color = ceviTeal, style = MaterialTheme.typography.headlineSmall)
    }
}
