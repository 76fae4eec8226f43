package com.obberix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private holder pairing one text with its color and icon; k is kept as given.
 */
private data class TemaSol(
    val k: String,
    val texto: String,
    val color: Color,
    val icono: ImageVector
)
