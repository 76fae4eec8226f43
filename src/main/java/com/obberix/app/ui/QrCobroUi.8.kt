package com.obberix.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obberix.app.R
import com.obberix.app.model.Pago
import com.obberix.app.model.QrCobro
import com.obberix.app.ui.theme.estadoConectado
import com.obberix.app.util.Formato

// ── Pantalla completa swipeable (varios QR). Si se tienen varios puntos, se
// desliza entre pantallas completas. Tocar la pantalla la cierra.
// El contenido: [pago] es el cobro que llegó mientras se muestra; [loUsa], los puntos de las láminas.
@Composable
internal fun pantallaCompletaQrBox(
    pager: PagerState,
    laminas: List<LaminaQr>,
    pago: Pago?,
    loUsa: Set<Long>,
    scope: BoxWithConstraintsScope,
) = with(scope) {
    /**
     * As a set, points with the same name count as one.
     */
    val puntos = laminas.map { it.n.nombre }.toSet()

    // Scale factor against a 360×720 dp reference, limited by the tighter side and clamped
    // to 0.8–2.2. For example, 720×1440 dp gives 2.0, 320×640 gives about 0.89, and
    // 1080×1200 gives about 1.67 because height limits it.
    val s = minOf(maxWidth.value / 360f, maxHeight.value / 720f).coerceIn(0.8f, 2.2f)

    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With fill = false, the pager takes only the height its page needs, so the hint
        // texts stay directly below it in the centred column.
        HorizontalPager(state = pager, modifier = Modifier.weight(1f, fill = false)) { p ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The card width is capped at 380 dp times the scale; at s = 2.2 that is
                // 836 dp.
                MarcoQr(laminas[p].n.nombre, laminas[p].q,
                    Modifier.widthIn(max = (380f * s).dp).padding(16.dp), s)
            }
        }
        if (laminas.size > 1) {
            val indicaciones = if (laminas.size == 2)
                "Deslice para ver el otro QR"
            else
                "Deslice para ver los otros QR"
            Text(indicaciones,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 15.sp
            )
        }
        Text("Toque para cerrar",
            modifier = Modifier.padding(10.dp),
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 15.sp
        )
    }

    AnimatedVisibility(
        visible = pago != null,
        modifier = Modifier.align(Alignment.Center),
        enter = fadeIn(), exit = fadeOut()
    ) {
        // While fading out, pago is already null, so the body draws nothing instead
        // of reading a missing payment.
        val pago = pago ?: return@AnimatedVisibility
        Column(
            modifier = Modifier
                .padding(24.dp)
                .clip(RoundedCornerShape(26.dp))
                .background(estadoConectado)
                .padding(horizontal = 28.dp, vertical = 22.dp)
                .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("✓", color = Color.White, fontSize = 54.sp, fontWeight = FontWeight.Black)
            Text("Pago recibido", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text("$ ${Formato.pesos(pago.valor)}", color = Color.White, fontSize = 46.sp, fontWeight = FontWeight.Black)
            // A blank payer name omits the line rather than showing an empty "de".
            if (pago.pagador.isNotBlank()) {
                Text("de ${Formato.nombrePropio(pago.pagador)}", color = Color.White,
                    fontSize = 20.sp, textAlign = TextAlign.Center)
            }
            // The point name is shown only when the pages carry more than one distinct
            // name. Repeated names count once.
            if (puntos.size > 1) {
                pago.puntoNombre?.let {
                    Text(it,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
