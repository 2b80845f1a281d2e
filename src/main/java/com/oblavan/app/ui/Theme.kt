package com.oblavan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val orange = Color(0xFFF26B1D)
val ceviTeal = Color(0xFF0F8B8D)
val cream = Color(0xFFFFF6E9)
val creamSoft = Color(0xFFFFE7C7)
val AttentionOrange = Color(0xFFFF9800)

/** The app's theme: orange and teal on cream, or on dark surfaces when darkTheme is on. */
@Composable
fun OblaVanTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val colors = if (darkTheme) {
        darkColorScheme(primary = orange, secondary = ceviTeal)
    } else {
        lightColorScheme(primary = orange, secondary = ceviTeal, background = cream, surface = cream)
    }
    MaterialTheme(colorScheme = colors, content = content)
}
