package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

// Colores de referencia
object Sx {
    /**
     * ARGB values with full alpha, so every color is opaque.
     */
    val Gris = Color(0xFF5B6675)
    val GrisMedio = Color(0xFF475569)
    val GrisOscuro = Color(0xFF334155)
    val Pista = Color(0xFF9AA6B2)
    val Borde = Color(0xFFD7E1E9)
    val Rojo = Color(0xFFDC2626)
    val RojoTexto = Color(0xFFB91C1C)
    val AzulClaro = Color(0xFFEAF3FB)
    val NavyFin = Color(0xFF002A40)
    val InfoFondo = Color(0xFFEEF4FA)
    val InfoTexto = Color(0xFF1E4A66)
    val VerdeTexto = Color(0xFF14532D)
    val VerdeFondo = Color(0xFFDCFCE7)
}
