/*
 * Lays out a header row with three slots. The optional right slot and the required middle slot are
 * measured at their natural size first. The left slot then gets only the width they leave, minus
 * two gaps. The row fills the full max width, is as tall as its tallest child, and centres each
 * child vertically.
 */
package com.obberix.app.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/** Distribuye los slots en una fila: izquierdo limitado al espacio libre, central centrado y derecho al final. */
private object FilaCabeceraPolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints
    ): MeasureResult {
        val izq = measurables[0]; val medio = measurables[1]; val der = measurables[2]
        // Drops the minimum sizes so children measure at their own size instead of being
        // stretched.
        val ilim = constraints.copy(minWidth = 0, minHeight = 0)
        val phDer = der.firstOrNull()?.measure(ilim)
        // first() throws if the middle slot is empty; only the right slot may be absent.
        val phMedio = medio.first().measure(ilim)
        val holgura = 8.dp.roundToPx()
        // With a max width of 400, a middle of 100, a right of 60 and a 16 px gap, the left slot
        // gets at most 208; the result is clamped to 0 when nothing is left.
        val phIzq = izq.first().measure(
            ilim.copy(maxWidth = (constraints.maxWidth - phMedio.width - (phDer?.width ?: 0) - holgura * 2).coerceAtLeast(0))
        )
        val alto = maxOf(phIzq.height, phMedio.height, phDer?.height ?: 0)
        return layout(constraints.maxWidth, alto) {
            phIzq.place(0, (alto - phIzq.height) / 2)
            // The middle slot is centred but moved right if needed so it starts at least one gap
            // after the left slot.
            val x = ((constraints.maxWidth - phMedio.width) / 2).coerceAtLeast(phIzq.width + holgura)
            phMedio.place(x, (alto - phMedio.height) / 2)
            phDer?.place(constraints.maxWidth - phDer.width, (alto - phDer.height) / 2)
        }
    }
}
