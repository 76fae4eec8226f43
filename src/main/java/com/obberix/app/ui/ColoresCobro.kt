package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

/** Colores de un cobro: fondo, texto y borde opcional. */
private data class ColoresCobro private constructor(val fondo: Color, val texto: Color, val borde: Color?)
