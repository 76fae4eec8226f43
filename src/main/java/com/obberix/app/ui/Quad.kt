/*
 * Data class holding a brush, an optional icon and two colors, compared by all four.
 */
package com.obberix.app.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class Quad(val tira: Brush, val icono: ImageVector?, val color: Color, val fondo: Color)
