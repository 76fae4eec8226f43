package com.obberix.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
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
import com.obberix.app.model.PuntoCobro
import com.obberix.app.ui.theme.estadoConectado
import com.obberix.app.util.Formato

data class LaminaQr(val n: PuntoCobro, val q: QrCobro)


// ── Pantalla completa swipeable (varios QR). Si se tienen varios puntos, se
// desliza entre pantallas completas. Tocar la pantalla la cierra.
@Composable
fun PantallaCompletaQr(
    laminas: List<LaminaQr>,
    idxInicial: Int,
    state: MutableState<Pago?>,
    pagosPorPunto: Map<String, Pago>,
    cerrarAlerta: () -> Unit,
    cerrar: () -> Unit
) {
    /**
     * The initial page is remembered, so a later idxInicial does not move the pager; the page
     * count follows laminas.size.
     */
    val pager = rememberPagerState(initialPage = idxInicial) { laminas.size }
    /**
     * As a set, points with the same name count as one.
     */
    val puntos = laminas.map { it.n.nombre }.toSet()

    Dialog(
        onDismissRequest = cerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .clickable(onClick = cerrar)
        ) {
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
                visible = state.value != null,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(), exit = fadeOut()
            ) {
                // While fading out, state.value is already null, so the body draws nothing instead
                // of reading a missing payment.
                val pago = state.value ?: return@AnimatedVisibility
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
    }
}

@Composable fun MarcoQr(
    titulo: String, q: QrCobro, modifier: Modifier = Modifier, s: Float = 1f
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(26.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 26.dp, bottom = 32.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Image(
                bitmap = q.imagen,
                contentDescription = "qr de $titulo",
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape((10f * s).dp))
                    .background(Color.White)
            )
            // A null colour leaves the logo untinted.
            val color = rememberQrCobroLogoColor(q)
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .widthIn(max = 380.dp)
                    .weight(1f)
                    .padding(start = 60.dp)
                    .aspectRatio(1f),
                colorFilter = color?.let { ColorFilter.tint(it) }
            )
        }
    }
}
