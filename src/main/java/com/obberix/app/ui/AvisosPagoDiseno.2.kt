package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obberix.app.config.ModoAviso
import com.obberix.app.logica.SonidosPago
import com.obberix.app.logica.VozObberix
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

/** Colores del ícono según el modo de aviso. */
private val GrisAv = Color(0xFF475569)
private val VerdeAv = Color(0xFF15803D)
private val AmbarAv = Color(0xFFB45309)

// ── Pantalla: cómo le avisamos al cobrar ─────────────────────────────────────

/**
 * Resumen de cómo suenan los pagos según el modo de aviso elegido, con los
 * botones para probar el aviso y para personalizarlo.
 */
@Composable
fun CardSuenanAj(viewModel: MainViewModel, onProbar: () -> Unit, onPersonalizar: () -> Unit) {
    val modo = viewModel.modoAviso
    val silencio = modo == ModoAviso.SILENCIO
    val forma = RoundedCornerShape(22.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .sombraD(6.dp, forma, alpha = 0.1f)
            .clip(forma)
            .background(if (silencio) Color(0xFFFFF5F0) else Color.White)
            .border(
                if (silencio) 2.dp else 1.dp,
                if (silencio) Color(0xFFF5B9A0) else Diseno.bordeTarjeta,
                forma
            )
            .padding(16.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Any mode other than VOZ and MONEDAS, silent mode included, gets the grey mute icon.
            val (color, icono) = when (modo) {
                ModoAviso.VOZ -> VerdeAv to IconosD.bocina
                ModoAviso.MONEDAS -> AmbarAv to IconosD.monedas
                else -> GrisAv to IconosD.silencio
            }
            Box(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(color),
                contentAlignment = Alignment.Center
            ) {
                // No content description, because the title beside it already says what the card
                // is about.
                Icon(icono, null, Modifier.size(24.dp), tint = Color.White)
            }
            Text(
                "C\u00f3mo suenan sus pagos",
                Modifier.weight(1f),
                color = Diseno.navy,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 24.sp
            )
        }
        Column(
            Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Used as a statement, so a mode not listed here simply shows no lines.
            when (modo) {
                ModoAviso.SILENCIO -> LineaAj(
                    IconosD.silencio,
                    "Sus pagos no suenan en este celular",
                    Color(0xFF9A3412)
                )
                ModoAviso.VOZ -> {
                    // With no chosen or installed voice, the line names the phone's own voice
                    // instead of leaving the name empty.
                    val nombre = vozQueSuena(viewModel)?.nombre ?: "Voz del tel\u00e9fono"
                    LineaAj(IconosD.bocina, "Con voz \u00b7 $nombre \u00b7 ${viewModel.velocidadVoz.texto}")
                    LineaAj(IconosD.burbuja, "Dice: \u201c${viewModel.fraseMuestra}\u201d")
                }
                ModoAviso.MONEDAS -> LineaAj(
                    IconosD.monedas,
                    "Solo el sonido: ${SonidosPago.de(viewModel.sonidoPago).nombre}"
                )
            }
        }
        Row(
            Modifier
                .padding(top = 16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // En silencio no hay nada que probar
            if (!silencio) {
                // In silent mode this button is left out, so Personalizar, also weighted 1f, takes
                // the whole row.
                BotonSecundarioD("Probar", Modifier.weight(1f), icono = IconosD.play, onClick = onProbar)
            }
            BotonPersonalizarAv(Modifier.weight(1f), onPersonalizar)
        }
    }
}

@Composable
private fun LineaAj(icono: ImageVector, texto: String, color: Color = Diseno.navy) {
    // Top alignment plus the icon's 2dp top padding keeps the icon level with the first line when
    // the text wraps to several lines.
    Row(verticalAlignment = Alignment.Top) {
        // The fourth positional argument is the tint, so icon and text share one color.
        Icon(
            icono,
            null,
            Modifier.size(18.dp).padding(top = 2.dp),
            color
        )
        // Positional arguments here are modifier, color and font size, in that order.
        Text(
            texto,
            Modifier.padding(start = 8.dp),
            color,
            14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
private fun BotonPersonalizarAv(
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Botón con relieve en el tono del ícono.
    // ANATOMÍA de botón 3D: base de la sombra + cara + tope-brillo + borde.
    val claro = Color(0xFFEEF2E5)      // tope-brillo
    val oliva = Color(0xFFE1E8D9)      // la cara
    val oscuro = Color(0xFF6E7A55)     // el color del ícono — la BASE de la sombra
    val olivaBorde = Color(0xFF5A6245) // contorno oscuro
    val r = 12.dp
    val sombra = 3.dp
    // The outer shadow uses the same 12dp corner radius as the face, so its outline matches the
    // button's.
    Box(
        modifier = modifier.sombraD(sombra, RoundedCornerShape(r), Color(0xFF000000), 0.18f)
    ) {
        // la base 3D, detrás de la cara
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(start = sombra, bottom = sombra)
                .clip(RoundedCornerShape(r))
                .background(oscuro)
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(r))
                .background(Brush.verticalGradient(listOf(claro, oliva)))
                .border(1.6.dp, olivaBorde, RoundedCornerShape(r)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Personalizar",
                color = Color(0xFF15213A),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp)
            )
        }
        // Drawn last, this transparent layer sits above the face and text, so a tap anywhere on
        // the button reaches onClick. Moving it earlier would let the layers above cover it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable { onClick() }
        )
    }
}
