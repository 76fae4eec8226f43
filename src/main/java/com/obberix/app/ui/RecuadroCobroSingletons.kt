/*
 * Keeps button labels and a title as composable lambdas in object properties, built once and
 * shared so every caller passes the same instances.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/** Contenidos composables compartidos por los botones y el título de RecuadroCobro. */
internal object RecuadroCobroSingletons {
/**
 * The RowScope receiver fits a button's content slot, and Black weight sets the confirming action
 * apart.
 */
val textoSiYaPague: @Composable RowScope.() -> Unit = {
  Text("S\u00cd, YA PAGU\u00c9", fontWeight = FontWeight.Black)
}

val textoCancelar: @Composable RowScope.() -> Unit = {
  Text("Cancelar")
}

/**
 * It has no receiver, so it fits a plain composable title slot.
 */
val tituloYaPago: @Composable () -> Unit = {
  Text("\u00bfYa pag\u00f3?")
}

val textoVerComoPagar: @Composable RowScope.() -> Unit = {
  Text("VER C\u00d3MO PAGAR", fontWeight = FontWeight.Black)
}

val textoAhoraNo: @Composable RowScope.() -> Unit = {
  Text("Ahora no")
}

}
