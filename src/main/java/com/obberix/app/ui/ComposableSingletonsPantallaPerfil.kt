/*
 * Holds the profile screen's fixed texts as top-level Compose lambdas, each built once and reused
 * wherever it is passed. The labels take a RowScope receiver so they match row-based content
 * slots, such as a button's, and the copy label carries its own color, size and bold weight.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixNavy

internal val cerrarLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("Cerrar")
}

internal val reintentarLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("Reintentar")
}

/**
 * This title has no RowScope receiver, so it fits a plain () -> Unit slot; its navy, 18 sp,
 * black-weight styling is fixed here, not by the caller.
 */
internal val cambiarContrasenaTitle: @Composable() () -> Unit = @Composable() {
    Text(
            "Cambiar contraseña",
            color = obberixNavy,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black)
}

internal val copiarLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text(
            "Copiar",
            color = obberixAzulOscuro,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold)
}
