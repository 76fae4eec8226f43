package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

/** Colores de un cobro: fondo, texto y borde opcional. */
internal data class ColoresCobro(val fondo: Color, val texto: Color, val borde: Color?)
