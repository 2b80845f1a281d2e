package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Part of the screen-level composable singletons: it holds the lambdas for the
// chat, message-expiry and admin dashboard placeholders used by the screens.

private val messagesExpiryNote: @Composable () -> Unit = {
    Row(
        Modifier.padding(horizontal = 13.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The symbol keeps a fixed accent color, while the note text follows the theme's
        // onSurface.
        Text(text = "\u25F7", color = AttentionOrange, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(9.dp))
        Text(
            "Los mensajes se eliminan después de 24 horas",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Typed as ColumnScope content so it can be passed to a Column-scoped slot. It nests its own
 * Column so horizontal centering applies to both texts.
 */
private val premiumChatLockedContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // This escape is one character written as a UTF-16 surrogate pair, so the string's length
        // is 2, not 1.
        Text("\uD83D\uDCAC", fontSize = 36.sp)
        Text("Chat disponible únicamente en Premium", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/**
 * Typed with a LazyItemScope receiver because fillParentMaxSize only exists there. It fills the
 * list's viewport, which lets Arrangement.Center center this empty state vertically on screen
 * instead of at the top.
 */
private val emptyChatItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier.fillParentMaxSize().padding(horizontal = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("\uD83D\uDCAC", fontSize = 42.sp)
        Text("Inicia la conversación", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "Los mensajes de Administrador, Meseros y Delivery aparecerán aquí.",
            modifier = Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

private val messageInputPlaceholder: @Composable () -> Unit = { Text("Escribe un mensaje…") }

private val dashboardHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        "CONTROL CENTRAL",
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.7.sp,
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(Modifier.height(3.dp))
    Text("Panel Administrador", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
    Text("Operación del restaurante en tiempo real", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
