package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.SonidosPago
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

private val GrisAv = Color(0xFF475569)
private val AzulAv = Color(0xFF1F71B8)

/** Fila de interruptor a todo el ancho: rótulo a la izquierda, interruptor a la derecha; toda la fila se puede pulsar. */
@Composable
internal fun FilaInterruptorAv(texto: String, encendido: Boolean, onCambio: () -> Unit) {
    // Tapping the row and tapping the switch both call onCambio. The row is announced as a switch,
    // labelled with the same text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = texto,
                role = Role.Switch,
                onClick = onCambio,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The weight lets a long label wrap and take the remaining width, so the switch stays at
        // the right edge.
        Text(
            text = texto,
            modifier = Modifier.weight(1f),
            color = Diseno.navy,
            fontSize = 17.sp,
            lineHeight = 22.sp,
            fontWeight = FontWeight.Black,
        )
        InterruptorAj(encendido = encendido, descripcion = texto, onCambio = onCambio)
    }
}

/** Vista previa del aviso: frase de muestra, sonido previo, botón para probar y voz con su velocidad. */
@Composable
internal fun AsiSuenaAv(viewModel: MainViewModel, onProbar: () -> Unit) {
    TarjetaAj(padding = 14.dp) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Diseno.fondo)
                .drawBehind {
                    // Compose centers a stroke on its path, and the clip above would cut off the
                    // outer half. Insetting by half the width keeps the whole 2dp dash inside. For
                    // example, at density 2 and a 300px-wide box, anchoPx is 4 and the rectangle
                    // spans x 2 to 298.
                    val anchoPx = 2.dp.toPx()
                    drawRoundRect(
                        color = Color(0xFFB9C9D8),
                        topLeft = Offset(anchoPx / 2f, anchoPx / 2f),
                        size = Size(size.width - anchoPx, size.height - anchoPx),
                        cornerRadius = CornerRadius(18.dp.toPx()),
                        style = Stroke(
                            width = anchoPx,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
                        ),
                    )
                }
                .semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            // The opening quote sits at start 14dp, and the phrase below starts at 50dp so the two
            // never overlap.
            Text(
                text = "“",
                modifier = Modifier.padding(start = 14.dp, top = 6.dp),
                color = AzulAv,
                fontSize = 46.sp,
                lineHeight = 46.sp,
                fontWeight = FontWeight.Black,
            )
            // The closing quote is part of the phrase text so it wraps with the last word.
            Text(
                text = viewModel.fraseMuestra + "”",
                modifier = Modifier.padding(start = 50.dp, top = 18.dp, end = 18.dp, bottom = 18.dp),
                color = Diseno.texto,
                fontSize = 19.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }

        Text(
            text = "Antes de la voz suena: ${SonidosPago.de(viewModel.sonidoPago).nombre}.",
            modifier = Modifier.padding(top = 8.dp),
            color = GrisAv,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        BotonPrincipalGrandeAv(
            texto = "Probar",
            modifier = Modifier.padding(top = 12.dp),
            onClick = onProbar,
        )

        // A null from vozQueSuena shows the phone's default voice.
        val vozElegida = vozQueSuena(viewModel)?.nombre ?: "la voz del teléfono"
        // Lowercased because the speed name appears mid-sentence.
        val velocidad = viewModel.velocidadVoz.texto.lowercase()
        Text(
            text = "Con $vozElegida · velocidad $velocidad",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = GrisAv,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
    }
}
