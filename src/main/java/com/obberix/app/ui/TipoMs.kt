package com.obberix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; groups a label with the color and icon shown beside it.
 */
private data class TipoMs(
    val texto: String,
    val color: Color,
    val icono: ImageVector
)
