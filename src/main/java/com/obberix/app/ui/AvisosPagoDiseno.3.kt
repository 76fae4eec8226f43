package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obberix.app.config.ModoAviso
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

@Composable
fun AvisosPagoD(
    viewModel: MainViewModel,
    onVolver: () -> Unit,
    onNombreNegocio: () -> Unit
) {
    val context = LocalContext.current
    // Names the open sheet: "sonidos", "datos", "voces" or "creditos". An empty string means no
    // sheet is open. It is saveable, so an open sheet survives a configuration change.
    var seleccion by rememberSaveable { mutableStateOf("") }
    var porBajar by rememberSaveable { mutableStateOf("") }
    // Aviso corto que se muestra abajo de la pantalla.
    var avisoCorto by remember { mutableStateOf<String?>(null) }
    // La línea se apaga sola.
    LaunchedEffect(avisoCorto) {
        if (avisoCorto != null) {
            // The effect is keyed on avisoCorto, so a new message cancels this wait and restarts
            // the 2800 ms countdown. A message set while another is showing therefore gets its
            // full time.
            kotlinx.coroutines.delay(2800)
            avisoCorto = null
        }
    }
    // El aviso de voz del modelo se muestra como aviso corto y se consume.
    LaunchedEffect(viewModel.avisoVoz) {
        if (viewModel.avisoVoz != null) {
            avisoCorto = viewModel.avisoVoz
            // Cleared right after copying, so each voice notice is shown once. Without this it
            // would show again whenever the effect restarts.
            viewModel.avisoVoz = null
        }
    }

    // Vuelve a intentar con la voz indicada.
    fun reintentar(voz: String) {
        // Reads porBajar at call time, so a retry uses the current pending value.
        if (!viewModel.escogerVoz(voz)) { porBajar = voz; seleccion = "datos" }
    }

    Box(Modifier.fillMaxSize().background(Diseno.fondo)) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla("Avisos de pago", IconosD.bocina, onVolver, tamano = 26) { }

            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, bottom = 24.dp)
            ) {
                SectitAj("Cómo avisa", IconosD.bocina)
                ComoAvisaAv(viewModel)

                // Sound settings are hidden in SILENCIO. The voice sections below appear only in
                // VOZ.
                if (viewModel.modoAviso != ModoAviso.SILENCIO) {
                    SectitAj("Sonido del pago", IconosD.monedas)
                    TarjetaSonidoAv(viewModel) { seleccion = "sonidos" }
                }

                if (viewModel.modoAviso == ModoAviso.VOZ) {
                    SectitAj("Voz", IconosD.personaVoz)
                    TarjetaVozAv(
                        viewModel,
                        { seleccion = "voces" },
                        ::reintentar
                    )

                    SectitAj("Velocidad", IconosD.velocidad)
                    TarjetaAj(14.dp) { contenidoVelocidad(viewModel) }

                    SectitAj("Qué dice el aviso", IconosD.burbuja)
                    QueDiceAv(viewModel, onNombreNegocio)

                    SectitAj("Así suena", IconosD.play)
                    AsiSuenaAv(viewModel) { probarAvisoD(context, viewModel)?.let { avisoCorto = it } }
                }
            }
        }
        // Drawn after the Column inside the Box, so the notice sits on top of the scrolling
        // content at the bottom.
        avisoCorto?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }

    // ── Hojas ──────────────────────────────────────────────────────────────────────
    when (seleccion) {
        "sonidos" -> HojaPg(
            "Sonido del pago",
            { seleccion = "" }
        ) {
            HojaSonidosAv(viewModel) { seleccion = "" }
        }
        "datos" -> HojaPg(
            "Bajar la voz sin wifi",
            { seleccion = "" }
        ) {
            AvisosPagoDContenido(viewModel, porBajar) { seleccion = it }
        }
        "voces" -> HojaPg(
            "Voz de los avisos",
            { seleccion = "" }
        ) {
            HojaVocesAv(viewModel, ::reintentar, ::reintentar, { seleccion = "creditos" }, { seleccion = "" })
        }
        "creditos" -> HojaPg(
            "Créditos de las voces",
            { seleccion = "" }
        ) {
            CreditosVoces { seleccion = it }
        }
    }
}
