/*
 * Holds fixed colors in one shared object, so each is created once; every literal has alpha FF, so
 * all draw fully opaque.
 */
package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

// Colores de referencia
object Sx {
    val gris = Color(0xFF5B6675)
    val grisMedio = Color(0xFF475569)
    val grisOscuro = Color(0xFF334155)
    val pista = Color(0xFF9AA6B2)
    val Borde = Color(0xFFD7E1E9)
    val rojo = Color(0xFFDC2626)
    val rojoTexto = Color(0xFFB91C1C)
    val azulClaro = Color(0xFFEAF3FB)
    val NavyFin = Color(0xFF002A40)
    val InfoFondo = Color(0xFFEEF4FA)
    val infoTexto = Color(0xFF1E4A66)
    val verdeTexto = Color(0xFF14532D)
    val verdeFondo = Color(0xFFDCFCE7)
}
