package com.oblavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Composable content lambdas used on the screens: progress rows, menu and delete
// labels, and button labels.
internal var `lambda-1`: @Composable () -> Unit = @Composable {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner has a fixed 28dp size, and the row centers it vertically against the text
        // even when the text wraps.
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
        Text("Menú IA está identificando productos, descripciones y precios…")
    }
}

internal var `lambda-2`: @Composable () -> Unit = @Composable {
}


internal var `lambda-4`: @Composable () -> Unit = @Composable {
    Text("Preparando foto")
}

internal var `lambda-5`: @Composable () -> Unit = @Composable {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
        Text("La foto se está preparando y guardando en el producto…")
    }
}

/**
 * The RowScope receiver matches Material button content slots, so this can be passed as a button
 * label.
 */
internal var `lambda-8`: @Composable RowScope.() -> Unit = @Composable {
    Text("Agregar al menú")
}

internal var `lambda-11`: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancelar")
}

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content, where it
 * sits above the products as a hint.
 */
internal var `lambda-13`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
        text = "Toca cualquier producto para corregir categoría, nombre, descripción o precio antes de agregarlo.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}


internal var `lambda-18`: @Composable RowScope.() -> Unit = @Composable {
    Text("Eliminar")
}

/**
 * The same label is held in three separate vars, so reassigning one leaves the others unchanged.
 */
internal var `lambda-19`: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancelar")
}

internal var `lambda-20`: @Composable () -> Unit = @Composable {
    Text("Eliminar item del menú")
}

internal var `lambda-22`: @Composable RowScope.() -> Unit = @Composable {
    Text("Cancelar")
}
