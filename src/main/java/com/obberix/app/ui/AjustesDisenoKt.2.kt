package com.obberix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

/**
 * A polite live region lets accessibility services announce changes without interrupting current
 * speech.
 */
private fun Modifier.revisionAndroidAjSemantics(): Modifier = semantics {
    liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite
}

/**
 * Draws a 1dp divider along the top edge only, spanning the full width.
 */
private fun Modifier.revisionAndroidAjDrawBehind(): Modifier = this.drawBehind {
    drawLine(
        color = Color(0xFFEEF2F5),
        start = Offset(0f, 0f),
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx(),
    )
}

@Composable
internal fun ActualizacionesAj(
    model: MainViewModel,
    acciones: Acciones,
) {
    val versionNueva = model.versionNueva
    val progresoDescarga = model.progresoDescarga
    val mensajeActualizacion = model.mensajeActualizacion
    // Installing is inferred from the message text, so these strings must match the ones the model
    // sets exactly.
    val instalando = mensajeActualizacion == "Instalando\u2026" ||
        (mensajeActualizacion != null && mensajeActualizacion.startsWith("Confirme"))
    val instalada = mensajeActualizacion == "Actualizaci\u00f3n instalada."
    // Any other non-null message counts as an error, including text that matches neither install
    // state.
    val hayError = mensajeActualizacion != null && !instalando && !instalada
    val seActualizaSola = Actualizador.seActualizaSola
    val sinActualizacionPropia = !seActualizaSola
    val verde = Brush.horizontalGradient(listOf(Color(0xFF15803D), Color(0xFF4ADE80)))
    // Gradient, icon and colors of the card depend on the update state
    val quad = if (!seActualizaSola) {
        Quad(verde, IconosD.play, Color(0xFF15803D), Color(0xFFDCFCE7))
    } else if (hayError) {
        Quad(
            Brush.horizontalGradient(listOf(Sx.rojo, Color(0xFFF87171))),
            IconosD.exclamacion,
            Sx.rojo,
            Color(0xFFFEE2E2),
        )
    } else if (progresoDescarga == null && !instalando) {
        if (versionNueva != null) {
            Quad(
                Brush.horizontalGradient(listOf(Diseno.navy, Diseno.azul, Color(0xFF5BBEFF))),
                IconosD.estrella,
                Color.White,
                Diseno.azul,
            )
        } else {
            Quad(verde, IconosD.chuloGrueso, Color(0xFF15803D), Color(0xFFDCFCE7))
        }
    } else {
        // Reached while downloading or installing, and no icon is passed for this state.
        Quad(
            Brush.horizontalGradient(listOf(Diseno.navy, Diseno.azul, Color(0xFF5BBEFF))),
            null,
            Diseno.navy,
            Sx.azulClaro,
        )
    }
    val (brush, vector, colorIcono, colorFondo) = quad
    TarjetaAj(0.dp) {
        ActualizacionesAjContenido(
            brush,
            colorFondo,
            sinActualizacionPropia,
            hayError,
            mensajeActualizacion,
            progresoDescarga,
            instalando,
            instalada,
            versionNueva,
            model,
            acciones,
            vector,
            colorIcono,
            "3.12.1 (50)",
        )
    }
}
