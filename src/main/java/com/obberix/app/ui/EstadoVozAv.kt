package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

/** Texto de avance con su color, porcentaje opcional y marca de error. */
data class EstadoVozAv(val texto: String, val color: Color, val pct: Int? = null, val error: Boolean = false)
