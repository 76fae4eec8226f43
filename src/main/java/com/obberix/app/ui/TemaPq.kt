package com.obberix.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in TemaPq.kt can build it; each pair in preguntas holds two
 * strings.
 */
private data class TemaPq(
    val k: String,
    val nombre: String,
    val color: Color,
    val icono: ImageVector,
    val vendedor: Boolean,
    val preguntas: List<Pair<String, String>>
)
