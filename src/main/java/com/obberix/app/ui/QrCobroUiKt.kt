package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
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
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obberix.app.model.Pago
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.delay

@Composable
internal fun PantallaCompletaQr(model: MainViewModel, laminas: List<LaminaQr>, indice: Int) {
    // laminas must not be empty: with size 0 the range 0..-1 is empty and coerceIn throws. An
    // out-of-range index is clamped, so 5 with 3 láminas opens page 2.
    val inicial = indice.coerceIn(0, laminas.size - 1)

    val pager = rememberPagerState(initialPage = inicial) { laminas.size }
    val vista = LocalView.current
    // Ids of the puntos shown here, used to ignore payments to other puntos.
    val loUsa = laminas.map { it.n.id }.toSet()
    var pagoRecibido by remember { mutableStateOf<Pago?>(null) }

    // Mantiene la pantalla encendida mientras la pantalla completa está abierta.
    DisposableEffect(Unit) {
        vista.keepScreenOn = true
        onDispose { vista.keepScreenOn = false }
    }

    // Informa al view model de la página visible.
    LaunchedEffect(pager) {
        snapshotFlow { pager.currentPage }.collect { pagina -> model.verQr(pagina) }
    }

    // Un cobro nuevo de un punto de estas láminas se muestra durante 8 s.
    val secuenciaInicial = remember { model.pagoSequence }
    // Keyed on the sequence, so a newer payment cancels the running delay and the 8 s start over
    // from it.
    LaunchedEffect(model.pagoSequence) {
        val pago = model.pago ?: return@LaunchedEffect
        // A payment already present when the screen opened still carries the initial sequence, so
        // it is not shown; only later payments are.
        if (model.pagoSequence == secuenciaInicial || pago.puntoId !in loUsa) return@LaunchedEffect
        pagoRecibido = pago
        delay(8000)
        pagoRecibido = null
    }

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
            pantallaCompletaQrBox(pager, laminas, pagoRecibido, loUsa, this)
        }
    }
}
