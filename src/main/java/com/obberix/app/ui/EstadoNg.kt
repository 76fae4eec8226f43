package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

/** Aspecto de un indicador de estado: texto, colores y si está activo. */
internal data class EstadoNg(
    val texto: String,
    val fondo: Color,
    val color: Color,
    val punto: Color,
    val vivo: Boolean,
)
