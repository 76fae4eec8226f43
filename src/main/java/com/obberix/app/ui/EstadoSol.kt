package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

/** Línea de estado: texto con sus colores de fondo, tinta y acento. */
data class EstadoSol(val texto: String, val fondo: Color, val tinta: Color, val color: Color)
