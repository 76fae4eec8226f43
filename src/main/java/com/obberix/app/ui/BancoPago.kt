/*
 * Enumerates the supported payment banks, each pairing a display name and drawable logo with a
 * four-color ring palette whose first and last colors match. The short name defaults to the full
 * name unless an entry passes its own.
 */
package com.obberix.app.ui

import androidx.compose.ui.graphics.Color
import com.obberix.app.R

/** Datos visuales de un banco: nombre, logo, colores del aro y nombre corto. */
enum class BancoPago(
    val nombre: String, val logo: Int, val aro: List<Color>, val corto: String = nombre
) {
    NEQUI("Nequi", R.drawable.banco_nequi, listOf(Color(0xFF200020), Color(0xFFDA0081), Color(0xFF7A1A6E), Color(0xFF200020))),
    BANCOLOMBIA("Bancolombia", R.drawable.banco_bancolombia, listOf(Color(0xFFF2B705), Color(0xFFFDDA24), Color(0xFFFFE97A), Color(0xFFF2B705))),
    BBVA("BBVA", R.drawable.banco_bbva, listOf(Color(0xFF072146), Color(0xFF194680), Color(0xFF1973B8), Color(0xFF072146))),
    /**
     * This is the only entry that overrides the short name, so corto is "Rappi" while nombre stays
     * "Rappi Cuenta".
     */
    RAPPI("Rappi Cuenta", R.drawable.banco_rappi, listOf(Color(0xFFB3200E), Color(0xFFFF441F), Color(0xFFFF8A6B), Color(0xFFB3200E)), "Rappi")
}
