package com.obberix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Aspecto visual del RecuadroCobro: colores, icono y títulos. */
internal data class EstadoRc(
    val color: Color,
    val tinta: Color,
    val icono: ImageVector,
    val titulo1: String,
    val titulos: String,
)
