/*
 * Two Compose dialogs that read their state from MainViewModel and send user actions back to it.
 * The first is a full-screen pager of QR sheets: it keeps the screen on, reports the visible page,
 * and briefly shows a new payment made to one of the displayed puntos. The second is the window
 * for uploading a bank QR. Its buttons and its delete or repeated-QR confirmations depend on the
 * upload state in model.subidaQr. A local flag is used only for the delete confirmation.
 */
package com.obberix.app.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.Pago
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.delay

@Composable
internal fun PantallaCompletaQr(model: MainViewModel, laminas: List<LaminaQr>, indice: Int) {
    // Clamps the requested index into the page range; for example, index 7 with 3 sheets opens
    // page 2. coerceIn needs max >= min, so laminas must not be empty.
    val inicial = indice.coerceIn(0, laminas.size - 1)

    val pager = rememberPagerState(initialPage = inicial) { laminas.size }
    val vista = LocalView.current
    // Punto ids shown on these sheets; used to filter incoming payments and handed on to the box
    // content.
    val loUsa = laminas.map { it.n.id }.toSet()
    // Payment currently on screen, or null when none is shown.
    var pagoRecibido by remember { mutableStateOf<Pago?>(null) }

    // Mantiene la pantalla encendida mientras la pantalla completa está abierta.
    DisposableEffect(Unit) {
        vista.keepScreenOn = true
        onDispose { vista.keepScreenOn = false }
    }

    // Informa al view model de la página visible.
    LaunchedEffect(pager) {
        // snapshotFlow emits the current page when collection starts and again whenever it
        // changes, so the view model also learns the starting page.
        snapshotFlow { pager.currentPage }.collect { pagina -> model.verQr(pagina) }
    }

    // Un cobro nuevo de un punto de estas láminas se muestra durante 8 s.
    val secuenciaInicial = remember { model.pagoSequence }
    // Keyed on the sequence, so a newer payment cancels the running delay and the 8 s start over
    // from it; the one shown is cleared when its delay ends or is cancelled, so a payment to
    // another punto does not leave it shown.
    LaunchedEffect(model.pagoSequence) {
        val pago = model.pago ?: return@LaunchedEffect
        // Skips the payment that predates this screen and any payment whose punto is not in loUsa.
        if (model.pagoSequence == secuenciaInicial || pago.puntoId !in loUsa) return@LaunchedEffect
        pagoRecibido = pago
        try {
            delay(8000)
        } finally {
            pagoRecibido = null
        }
    }

    // usePlatformDefaultWidth = false lets the content span the full width, and
    // decorFitsSystemWindows = false lets it draw behind the system bars; back or outside
    // dismissal closes through the view model.
    Dialog(
        onDismissRequest = { model.pantallaCompletaQr(false) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Tocar el fondo cierra la pantalla completa.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF00283B))
                .clickable(
                    onClickLabel = "Cerrar la pantalla completa",
                ) { model.pantallaCompletaQr(false) },
        ) {
            // Passes the BoxWithConstraints scope so the content can size itself from the
            // available constraints.
            pantallaCompletaQrBox(pager, laminas, pagoRecibido, loUsa, this)
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────
// Ventana para subir un QR de banco
// ──────────────────────────────────────────────────────────────────────────
@Composable
internal fun VentanaSubirQr(model: MainViewModel) {
    // Nothing is drawn unless an upload is in progress.
    val qr = model.subidaQr ?: return
    val ctx = LocalContext.current

    val negocio = model.qrNegocio(qr.puntoId)
    // The QR already stored for this route in the punto's negocio, or null if there is none.
    val qrExistente = negocio?.qr?.firstOrNull { it.ruta == qr.ruta }

    // Si el comercio tiene varias cuentas del mismo banco, el nombre
    // correcto sale de la tarjeta.
    val puntoActual = model.puntos.firstOrNull { it.id == qr.puntoId }
    val activos = puntoActual?.bancos?.activos ?: emptyList()
    val activo = activos.firstOrNull { it.ruta == qr.ruta }
    // With two active cards of the same banco, the title uses the card's own name; with one, it
    // uses QrBreB.nombreBanco.
    val bancosMismaFamilia = activos.count { it.banco == qr.banco } > 1
    val tituloTarjeta = if (bancosMismaFamilia && activo != null) {
        activo.nombreTarjeta
    } else {
        QrBreB.nombreBanco(qr.banco)
    }
    // Falls back from the negocio name to the punto name, then to a fixed phrase.
    val nombrePunto = negocio?.nombre ?: puntoActual?.nombre ?: "su negocio"

    val confirmarEliminar = remember { mutableStateOf(false) }
    // Shows a String as a long toast; remembered per context and given to guardarQr and quitarQr
    // as their completion callback.
    val copiar = remember(ctx) { { s: String ->
        Toast.makeText(ctx, s, Toast.LENGTH_LONG).show()
    } }

    // Opens the system content picker; a null uri, as when the user backs out, is ignored.
    val elegirImagen = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) model.leerImagenQr(uri)
    }

    VentanaFormulario(
        titulo = "QR de cobro de $tituloTarjeta",
        onCerrar = model::cerrarSubidaQr,
        botones = {
            if (qr.estado == "leido") {
                // In the "leido" state both buttons are disabled while qr.guardando is true, so a
                // second save cannot start mid-save.
                BotonVentana("Cancelar", Modifier.weight(1f),
                    enabled = !qr.guardando, onClick = model::cerrarSubidaQr)
                BotonVentana(
                    if (qr.guardando) "Guardando…" else "Guardar",
                    Modifier.weight(1f), true,
                    enabled = !qr.guardando,
                    onClick = { model.guardarQr(alTerminar = copiar) }
                )
            } else if (qr.estado == "reportado") {
                // "reportado" offers only acknowledgement; every other state offers only Cancelar.
                BotonVentana("Entendido", Modifier.weight(1f), true, onClick = model::noGuardarRepetida)
            } else {
                BotonVentana("Cancelar", Modifier.weight(1f), onClick = model::cerrarSubidaQr)
            }
        }
    ) {
        ContenidoSubirQr(nombrePunto, bancosMismaFamilia, activo, qr, elegirImagen, qrExistente, tituloTarjeta, confirmarEliminar)
    }

    if (confirmarEliminar.value) {
        AlertDialog(
            onDismissRequest = { confirmarEliminar.value = false },
            confirmButton = {
                BotonVentana("Eliminar", Modifier, true) {
                    // Clears the flag before calling quitarQr so the confirmation closes whatever
                    // the removal does.
                    confirmarEliminar.value = false
                    model.quitarQr(copiar)
                }
            },
            dismissButton = {
                BotonVentana("Conservar", Modifier, false) { confirmarEliminar.value = false }
            },
            title = {
                Text("¿Eliminar el QR de $tituloTarjeta?",
                    fontWeight = FontWeight.Bold)
            },
            text = { textoPlano("Se borrará el QR actual del punto y no se podrán cobrar pagos por este banco hasta que subas uno.") },
            containerColor = Color.White
        )
    }

    // Confirmación antes de guardar un QR repetido.
    qr.repetida?.let { motivo ->
        AlertDialog(
            onDismissRequest = model::noGuardarRepetida,
            confirmButton = {
                BotonVentana("Usar QR de mis ventas", Modifier, true) {
                    // Confirms the repeated QR by calling guardarQr with true as its first
                    // argument, where the Guardar button uses the default.
                    model.guardarQr(true, copiar)
                }
            },
            dismissButton = {
                BotonVentana("No guardar", Modifier, false, onClick = model::noGuardarRepetida)
            },
            title = { textoPlano(motivo) },
            text = { textoPlano("Su QR es: ${qr.texto}") },
            containerColor = Color.White
        )
    }
}

/**
 * Plain 16 sp text used for the dialog titles and bodies above.
 */
@Composable
private fun textoPlano(texto: String) = Text(texto, fontSize = 16.sp)
