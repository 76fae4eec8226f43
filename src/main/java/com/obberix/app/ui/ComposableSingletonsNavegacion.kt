/*
 * Fixed Spanish labels for dialog content: a new-version title, update and later button labels,
 * and a terms-of-service text. Each is a single Text with default styling.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// NuevaVersion diálogo ───────────────────────────────────────────────────────

@Composable
internal fun NavegacionVersionNueva() {
    Text("Nueva versión de ObbeRix")
}

// Confirm diálogo ────────────────────────────────────────────────────────────

@Composable
internal fun RowScope.NavegacionBotonActualizar() {
    // The RowScope receiver means these labels can only be called inside Row-scoped slots, such as
    // a button's content.
    Text("Actualizar")
}

// Dismiss diálogo ────────────────────────────────────────────────────────────

@Composable
internal fun RowScope.NavegacionBotonMasTarde() {
    Text("Más tarde")
}

/**
 * Renders the same label as NavegacionBotonMasTarde, so callers may use either one.
 */
@Composable
internal fun RowScope.NavegacionBotonMasTardeAlterno() {
    Text("Más tarde")
}

// TerminosServicio ───────────────────────────────────────────────────────────

@Composable
internal fun NavegacionTerminosServicio() {
    Text("Términos del servicio")
}
