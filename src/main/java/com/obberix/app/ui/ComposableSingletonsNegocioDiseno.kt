/*
 * Provides the suspended-service notice text, styled with the shared Diseno text color at 16 sp
 * semibold.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obberix.app.ui.theme.Diseno

// Text ───────────────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.NegocioSuspendidoTexto() {
    // The ColumnScope receiver restricts this to Column-scoped content. The Text has no modifier,
    // so its width and alignment come from the enclosing column.
    Text(
        "Su servicio está suspendido. Escríbanos por WhatsApp para volver a activarlo.",
        color = Diseno.texto,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
