/*
 * File-private bundle of four colors, title and text, a cerrable flag, and a nullable button color
 * and label.
 */
package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

private data class Vence(
    val fondo: Color,
    val borde: Color,
    val icono: Color,
    val tinta: Color,
    val titulo: String,
    val texto: String,
    val cerrable: Boolean,
    val boton: Color?,
    val botonTx: String?
)
