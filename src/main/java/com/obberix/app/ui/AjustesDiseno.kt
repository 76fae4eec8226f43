package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.delay

@Composable
fun AjustesD(viewModel: MainViewModel, acciones: Acciones, onVolver: () -> Unit, onRecomendar: () -> Unit, onAvisos: () -> Unit = {}) {
    val contexto = LocalContext.current
    val toques = remember { mutableIntStateOf(0) }
    // rememberSaveable: se conserva aunque Android recree la actividad.
    val simular = rememberSaveable { mutableStateOf(false) }
    val confirmarSalir = rememberSaveable { mutableStateOf(false) }
    val avisoBorrar = rememberSaveable { mutableStateOf(false) }

    // Aviso breve que se borra solo a los 2,8 s.
    val aviso = remember { mutableStateOf<String?>(null) }
    // Keyed on the message itself, so each new text restarts the 2.8 s timer. Setting the same
    // text again while it shows does not restart it. Clearing to null relaunches the effect, which
    // then does nothing.
    LaunchedEffect(aviso.value) { if (aviso.value != null) { delay(2800); aviso.value = null } }

    Box(Modifier.fillMaxSize().background(Diseno.fondo), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla("Ajustes", IconosD.ajustes, onVolver, contenido = {})

            // weight(1f) gives this column the height left under the header, and verticalScroll
            // needs that bounded height. Padding placed after verticalScroll pads the scrolled
            // content, so the bottom 24 dp scrolls with it.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp, bottom = 24.dp)) {

                // 1) PRINCIPAL: avisos de pago.
                SectitAj("Avisos de pago", IconosD.bocina)
                CardSuenanAj(viewModel, { AbrirAppsNotificacionesD(contexto) }, onAvisos)

                // 2) Ayuda a distancia.
                SectitAj("Ayuda a distancia", IconosD.celularOndas)
                TarjetaAj(padding = 16.dp) { ajustesControlContent(viewModel, this) }

                // 3) Que Android no apague la app.
                SectitAj("Que Android no apague la app", IconosD.escudoChulo)
                RevisionAndroidAj(viewModel, acciones)

                // 4) Actualizaciones.
                SectitAj("Actualizaciones", IconosD.descarga)
                ActualizacionesAj(viewModel, acciones)

                // 5) Cuenta y sesión del trabajador.
                TarjetaAj(padding = 0.dp, arriba = 22.dp) { ajustesSessionContent(viewModel, onRecomendar, avisoBorrar, confirmarSalir, this) }

                // 6) Versión instalada.
                Text("Versi\u00f3n 3.12.1 (50)", fontSize = 13.sp, color = GrisAj,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 16.dp).padding(vertical = 8.dp))
            }
        }
        // Declared after the column inside the Box, so it is drawn on top of the list, anchored at
        // the bottom.
        aviso.value?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }

    if (simular.value) DialogoSimularPagos(viewModel, { simular.value = false })
    if (confirmarSalir.value) HojaPg("Cerrar sesi\u00f3n", { confirmarSalir.value = false }) {
        Text("\u00bfCerrar la sesi\u00f3n en este celular?", fontSize = 15.sp, color = Diseno.texto, modifier = Modifier.padding(bottom = 12.dp))
        // The sheet flag is cleared before cerrarSesion so the sheet does not stay open.
        Boton("Salir de la sesi\u00f3n", acento = Diseno.rojo, ancho = Modifier.fillMaxWidth()) { confirmarSalir.value = false; viewModel.cerrarSesion() }
        Spacer(Modifier.height(8.dp))
        Boton("Cancelar", ancho = Modifier.fillMaxWidth(), onClick = { confirmarSalir.value = false })
    }
    if (avisoBorrar.value) AlertDialog(
        onDismissRequest = { avisoBorrar.value = false },
        confirmButton = { TextButton(onClick = { avisoBorrar.value = false }) { Text("Entendido", color = Diseno.acentoClaro, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = { viewModel.cerrarSesion() }) { Text("Salir de la sesi\u00f3n", color = Diseno.rojo) } },
        title = { Text("Para eliminar el contacto", fontWeight = FontWeight.Bold, color = Diseno.texto) },
        text = { Text("En el celular: ve a \u00abAsistente de cobros\u00bb, quita el contacto de la lista de ayudantes y toca \u00abDar\u00bb para guardar. Luego cierra la sesi\u00f3n.", color = Diseno.textoSuave) },
        containerColor = Color.White,
    )
}

private val GrisAj = Color(0xFF475569)
