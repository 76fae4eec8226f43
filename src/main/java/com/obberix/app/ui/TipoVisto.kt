/*
 * File-private value bundling a text label, Compose color and vector icon.
 */
package com.obberix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class TipoVisto(
    val texto: String,
    val color: Color,
    val icono: ImageVector
)
