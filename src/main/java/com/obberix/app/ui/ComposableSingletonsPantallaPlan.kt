/*
 * Holds the plan screen's fixed confirmation texts as reusable top-level Compose lambdas: three
 * black-weight confirm labels, three plain Cancelar labels and one payment question title.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val siLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("SÍ", fontWeight = FontWeight.Black)
}

/**
 * The three Cancelar values render identical text but are separate lambdas, so editing one leaves
 * the other two unchanged.
 */
internal val cancelarSiLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("Cancelar")
}

/**
 * Unlike the labels, this title takes no RowScope receiver, so it fits a plain () -> Unit slot and
 * uses default text styling.
 */
internal val yaPagoTitle: @Composable() () -> Unit = @Composable() {
    Text("¿Ya pagó?")
}

internal val siYaPagueLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("SÍ, YA PAGUÉ", fontWeight = FontWeight.Black)
}

internal val cancelarYaPagueLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("Cancelar")
}

internal val listoLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("LISTO", fontWeight = FontWeight.Black)
}

internal val cancelarListoLabel: @Composable() (RowScope.() -> Unit) = @Composable() {
    Text("Cancelar")
}
