/*
 * Small composables with no parameters that draw fixed legend markers: two 12 dp squares with 3 dp
 * rounded corners filled from the Diseno palette, and a short gray dashed line on a canvas. They
 * share no state, so every call renders the same marker.
 */
package com.obberix.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

import com.obberix.app.ui.theme.Diseno

// CuadradoAzul formas ────────────────────────────────────────────────────────

@Composable
internal fun MiMesDisenoCuadradoAzul() {
    // colored square swatch
    Box(Modifier.size(12.dp).clip(RoundedCornerShape(3.dp)).background(Diseno.azul))
}

/**
 * Same size and corner radius as the blue swatch; only the Diseno color differs, so the two
 * markers match when shown together.
 */
@Composable
internal fun MiMesDisenoCuadradoNaranja() {
    Box(Modifier.size(12.dp).clip(RoundedCornerShape(3.dp)).background(Diseno.naranja))
}

// Línea punteada ─────────────────────────────────────────────────────────────

@Composable
internal fun MiMesDisenoLineaPunteada() {
    // Dashed line across the vertical center of the canvas
    Canvas(Modifier.size(14.dp, 2.dp)) {
        // The stroke width equals the 2 dp canvas height, so the line fills the box vertically.
        // The dash pattern alternates 4 dp drawn and 3 dp gap: across 14 dp that is a dash at 0–4,
        // a gap at 4–7, a dash at 7–11 and a gap at 11–14.
        drawLine(
            color = Color(0xFF94A3B8),
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f),
        )
    }
}
