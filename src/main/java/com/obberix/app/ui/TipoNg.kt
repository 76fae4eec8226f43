/*
 * Immutable record tying a key and name to a Compose color and ruta string.
 */
package com.obberix.app.ui

import androidx.compose.ui.graphics.Color

data class TipoNg(val k: String, val nombre: String, val color: Color, val ruta: String)
