package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

/**
 * Saludo y color de fondo de la cabecera según el momento del día.
 */
enum class MomentoD(val saludo: String, val fondo: Color) {
    /**
     * The Int constructor reads each value as a packed ARGB colour, so the top byte sets the
     * alpha.
     */
    DIA("Buenos días", Color(704503879)),
    TARDE("Buenas tardes", Color(872124988)),
    NOCHE("Buenas noches", Color(784324326));
}
