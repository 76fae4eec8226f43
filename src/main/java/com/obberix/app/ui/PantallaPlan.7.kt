package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.MiPlan
import com.obberix.app.model.PlanOferta
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixDurazno
import com.obberix.app.ui.theme.obberixNaranjaTexto
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.ui.theme.obberixNavyProfundo
import com.obberix.app.ui.theme.textoSobreOscuro

// Card that shows one subscription plan: its name, price, device count and the
// action or status that applies to it.
@Composable
internal fun TarjetaPlan(
    plan: MiPlan,
    oferta: PlanOferta,
    enviando: Boolean,
    modifier: Modifier,
    onElegir: () -> Unit,
) {
    // A plan is current when the offer's id matches the plan's plan field. It is requested when
    // the pending solicitud names this offer; with no solicitud, solicitado is false.
    val esActual = oferta.id == plan.plan
    val solicitado = plan.solicitud?.plan == oferta.id
    // La tarjeta del plan actual va sobre degradado; las demás, blancas con borde.
    val fondo = if (esActual) {
        Modifier.background(
            Brush.linearGradient(
                listOf(obberixNavyProfundo, obberixNavy),
            ),
        )
    } else {
        // The border uses the same 18 dp shape as the clip, so its outline matches the card's
        // rounded edge.
        Modifier
            .border(1.dp, Color(0xFFE2E9ED), RoundedCornerShape(18.dp))
            .background(Color.White)
    }
    // Clipping comes before the background so the gradient or white fill follows the 18 dp rounded
    // corners; the padding is applied last, so it sits inside the fill.
    Column(
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .then(fondo)
            .padding(16.dp),
    ) {
        if (esActual) Insignia("★  SU PLAN")

        // The name is marked as a heading so screen readers can move from card to card. The top
        // padding is added only when the badge sits above it.
        Text(
            oferta.nombre,
            color = if (esActual) Color.White else obberixNavy,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier
                .then(if (esActual) Modifier.padding(top = 6.dp) else Modifier)
                .semantics { heading() },
        )

        Row(verticalAlignment = androidx.compose.ui.Alignment.Bottom) {
            Text(
                pesos(oferta.precio),
                color = if (esActual) Color.White else obberixAzulOscuro,
                fontSize = 26.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                " al mes",
                color = if (esActual) textoSobreOscuro else grisTexto,
                fontSize = 15.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
        }
        // Alcance: un negocio y sus celulares.
        Text(
            "1 negocio y ${celulares(oferta.dispositivos)}",
            color = if (esActual) obberixDurazno else obberixNaranjaTexto,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            oferta.para,
            color = if (esActual) textoSobreOscuro else grisTexto,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        // Branch order matters: the current plan is checked before a pending request, so a request
        // that names the current plan still shows no button or status. Only plans that are neither
        // current nor requested offer the change button.
        when {
            // Plan actual: sin acción.
            esActual -> Unit
            // Solicitud de cambio pendiente: programada si ya tiene fecha de aplicación.
            solicitado -> {
                // The request counts as scheduled once it carries an application date; a null date
                // means it was sent but not yet scheduled.
                val programado = plan.solicitud?.aplicaDesde != null
                Text(
                    if (programado) "⏳ Programado" else "⏳ Solicitado",
                    color = obberixNaranjaTexto,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            else -> {
                Spacer(Modifier.height(10.dp))
                // The button is disabled while a request is being sent, so a second tap cannot
                // fire onElegir again until enviando turns false.
                BotonVentana(
                    "Cambiar a este plan",
                    onClick = onElegir,
                    enabled = !enviando,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
