package com.obberix.app.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import com.obberix.app.logica.QrBreB
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

// Card content of the QR viewer: title and close control, page tabs, the pager
// with its page dots, and the copy and share actions.
@Composable
internal fun ColumnScope.visorQrCard(
    paneles: List<LaminaQr>,
    pagerState: PagerState,
    context: Context,
    layoutData: LaminaQr,
    showRecipientDialog: MutableState<Boolean>,
    isGroupedCharge: Boolean,
    viewModel: MainViewModel,
    scope: CoroutineScope,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            // Precondition: paneles must not be empty, since the single-charge title reads
            // paneles[0]; a grouped charge uses a fixed title instead.
            val qrTitulo = if (isGroupedCharge) "QR para cobrar" else paneles[0].n.nombre
            Text(qrTitulo, modifier = Modifier
                .weight(1f)
                .semantics { tituloQrSemantics(this) },
                color = obberixNavy, fontSize = 21.sp,
                fontWeight = FontWeight.Black, maxLines = 2)
            // Remembered per viewModel so the close lambda keeps the same identity across
            // recompositions and clickable is not handed a new onClick each time.
            val cerrarQr = remember(viewModel) { { cerrarVisorQr(viewModel) } }
            // Padding comes after clip and clickable, so the 12 dp counts as touch area and the
            // ripple stays inside the circle.
            Text(
                "✕", modifier = Modifier
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClickLabel = "Cerrar", onClick = cerrarQr)
                    .padding(12.dp), color = grisTexto, fontSize = 24.sp
            )
        }

        // Tabs and page dots appear only with two or more panels; a single QR shows neither.
        if (paneles.size > 1) {
            // Cada pestaña muestra el banco al que pertenece su código QR.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                paneles.forEachIndexed { indice, panel ->
                    val seleccionada = indice == pagerState.currentPage
                    // Keyed on indice as well, so each tab keeps its own lambda and a reused slot
                    // never jumps to another tab's page.
                    val irAPestana = remember(scope, pagerState, indice) {
                        { irAPagina(scope, pagerState, indice) }
                    }
                    // The 44 dp minimum height keeps a usable touch target. Clip runs before
                    // background and clickable so both the fill and the ripple follow the pill
                    // shape.
                    Row(
                        modifier = Modifier
                            .sizeIn(minHeight = 44.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (seleccionada) obberixNavy else obberixNavy.copy(alpha = 0.07f))
                            .clickable(role = Role.Tab, onClick = irAPestana)
                            .semantics {
                                semanticsPestana(seleccionada, this)
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // The logo is optional; the spacer sits inside let so a tab without a logo
                        // has no leading gap.
                        logoBanco(panel.q.banco)?.let { logo ->
                            Image(
                                painterResource(logo), null,
                                modifier = Modifier
                                    .size(22.dp)
                                    .clip(RoundedCornerShape(5.dp))
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        Text(
                            nombreLamina(panel, isGroupedCharge),
                            color = if (seleccionada) Color.White else obberixNavy,
                            fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // The page count comes from pagerState, not from paneles, so pagerState must be built with
        // paneles.size pages for every pageIndex to have a panel.
        HorizontalPager(
            state = pagerState,
            pageSpacing = 12.dp,
            modifier = Modifier.fillMaxWidth()
        ) { pageIndex ->
            paginaQr(paneles, this, pageIndex)
        }

        if (paneles.size > 1) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = androidx.compose.ui.Alignment.Top
            ) {
                // The filled dot follows pagerState.currentPage, the same value that marks the
                // selected tab, so dots and tabs agree.
                paneles.indices.forEach { i ->
                    Box(
                        modifier = Modifier
                            .padding(3.dp)
                            .size(9.dp)
                            .clip(CircleShape)
                            .background(if (i == pagerState.currentPage) obberixNavy else Color(0xFFCBD5E1))
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
            // Copy, share and the message actions all act on layoutData, not on the visible page.
            // Keying remember on context and layoutData rebuilds the lambdas when either changes.
            val copiarLlaveQr = remember(context, layoutData) { { copiarLlave(context, layoutData) } }
            BotonVentana("Copiar llave", Modifier.weight(1f), onClick = copiarLlaveQr)
            val abrirPantallaCompletaQr = remember(viewModel) { { abrirPantallaCompleta(viewModel) } }
            BotonVentana("Pantalla completa", Modifier.weight(1f), onClick = abrirPantallaCompletaQr)
        }

        Spacer(Modifier.height(10.dp))
        val compartirWhatsAppQr = remember(context, layoutData) {
            { compartirWhatsApp(context, layoutData) }
        }
        BotonGrande("COMPARTIR POR WHATSAPP", color = verdeWhatsApp, onClick = compartirWhatsAppQr)

        Spacer(Modifier.height(8.dp))
        val copiarMensajeQr = remember(context, layoutData) {
            { copiarMensaje(context, layoutData) }
        }
        BotonVentana("Copiar mensaje de pago", Modifier.fillMaxWidth(), onClick = copiarMensajeQr)
        // Some WhatsApp shares keep only the image and drop the text, so the message is offered
        // separately for pasting.
        Text("Si WhatsApp solo envía la imagen, pegue el mensaje en el chat.",
            color = grisTexto, fontSize = 13.sp)

        Spacer(Modifier.height(10.dp))
        // The lambda only reaches the dialog flag that was passed in; the dialog itself is shown
        // outside this card.
        val enviarNumeroNuevoQr = remember(showRecipientDialog) {
            { enviarNumeroNuevo(showRecipientDialog) }
        }
        Text(
            "Enviar a un número nuevo",
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 52.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(2.dp, verdeWhatsApp, RoundedCornerShape(14.dp))
                .clickable(role = Role.Button, onClick = enviarNumeroNuevoQr)
                .padding(14.dp),
            color = verdeWhatsApp, fontSize = 17.sp, fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    }
}

// Acciones y partes de la tarjeta del visor.
private fun tituloQrSemantics(s: SemanticsPropertyReceiver) = s.heading()

private fun cerrarVisorQr(viewModel: MainViewModel) = viewModel.cerrarVisorQr()

private fun irAPagina(scope: CoroutineScope, pager: PagerState, i: Int) {
    scope.launch { scrollAPagina(pager, i) }
}

private fun semanticsPestana(seleccionada: Boolean, s: SemanticsPropertyReceiver) {
    s.selected = seleccionada
}

@Composable
private fun paginaQr(paneles: List<LaminaQr>, pagina: PagerScope, i: Int) =
    MarcoQr(paneles[i].n.nombre, paneles[i].q, Modifier.fillMaxWidth())

private fun copiarLlave(context: Context, l: LaminaQr) = copiar(context, l.q.llave)

private fun abrirPantallaCompleta(viewModel: MainViewModel) = viewModel.pantallaCompletaQr(true)

private fun compartirWhatsApp(context: Context, l: LaminaQr) = compartirQr(context, l)

private fun copiarMensaje(context: Context, l: LaminaQr) =
    copiar(context, QrBreB.mensaje(l.n.nombre, l.q.llave, QrBreB.nombreBanco(l.q.banco, l.q.nombre)))

private fun enviarNumeroNuevo(mostrar: MutableState<Boolean>) {
    mostrar.value = true
}
