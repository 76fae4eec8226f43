package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.WhatsApp
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.delay

// Verde «ya pagó» / check.
internal val VerdeRc = Color(0xFF15803D)
private val NaranjaRc = Color(0xFFC2410C)

/**
 * Pantalla «Recomendar». Lee la sesión de MainViewModel y muestra: cuánto gana el Amigo,
 * sus descuentos pendientes, su código, qué les pasó a los recomendados y cómo funciona el proceso.
 */
@Composable
fun RecomendarD(viewModel: MainViewModel, onVolver: () -> Unit) {
    val context = LocalContext.current
    val plan = viewModel.miPlan
    val cuenta = viewModel.cuenta
    // Código del Amigo: el de la cuenta, con respaldo al de mi plan.
    val idCliente = cuenta?.idCliente ?: plan?.codigo
    val copiado = remember { mutableStateOf(false) }
    // Hoja abierta: «recomendar» = compartir el código; «recordar» = WhatsApp prearmado para un recomendado.
    // Memorizados porque al rotar el celular se regenera la pantalla y sin esto la hoja y su texto se perderían.
    var hoja = rememberSaveable { mutableStateOf("") }
    var celAmigo = rememberSaveable { mutableStateOf("") }
    // Lista de recomendados plegable.
    val recomendadosAbiertos = rememberSaveable { mutableStateOf(false) }
    // Not saveable: after a rotation the short notice is dropped instead of shown again, while the
    // open sheet and its phone number survive.
    var aviso by remember { mutableStateOf<String?>(null) }

    // The "copied" flag resets after 1.8 s; keying on its value restarts the timer each time it
    // flips, and setting it to false ends the effect without a second delay.
    LaunchedEffect(copiado.value) { if (copiado.value) { delay(1800); copiado.value = false } }
    // Aviso corto: se oculta a los 2,8 s.
    LaunchedEffect(aviso) { if (aviso != null) { delay(2800); aviso = null } }

    // Al entrar: trae los recomendados y, si aún no hay plan, lo carga.
    LaunchedEffect(Unit) {
        // Runs once per entry into the composition; recomposition does not refetch. The plan is
        // loaded only when it is still null, so an existing plan is not reloaded.
        viewModel.cargarRecomendados()
        if (viewModel.miPlan == null) viewModel.cargarPlan()
    }
    BackHandler(onBack = onVolver)

    Box(Modifier.fillMaxSize().background(Diseno.fondo)) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla(titulo = "Recomendar", icono = IconosD.regalo, onVolver = onVolver)

            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, top = 14.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Sin código todavía: tarjeta de carga.
                if (idCliente == null) {
                    TarjetaRc { UiUtil.CargandoCuadro() }
                } else {
                    GanaRc()
                    // Missing plan data falls back to zero discounts and zero value; the price
                    // stays nullable, so the card must cope with a null price.
                    DescuentosRc(plan?.descuentosPendientes ?: 0, plan?.precio, plan?.valorDescuento ?: 0L)
                    TarjetaRc(altura = 14.dp) {
                        CodigoRc(
                            idCliente = idCliente,
                            aviso = aviso,
                            context = context,
                            onWhatsApp = { hoja.value = "recomendar" },
                            onCopiado = { copiado.value = true },
                        )
                    }
                    // Sin sección si los recomendados no están disponibles.
                    if (!viewModel.recomendadosNoDisponible) {
                        RecomendadosRc(
                            model = viewModel,
                            todos = recomendadosAbiertos.value,
                            onTodos = { recomendadosAbiertos.value = !recomendadosAbiertos.value },
                            onRecordar = { celAmigo.value = it; hoja.value = "recordar" },
                        )
                    }
                    TituloSecRc("Así funciona")
                    TarjetaRc(abajo = 0.dp) { ComoFuncionaRc(idCliente) }
                    TituloSecRc("Bueno saber")
                    TarjetaRc { BuenoSaberRc() }
                }
            }
        }

        aviso?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }

    // The sheets are drawn outside the Box so they sit above the whole screen, including the short
    // notice.
    if (idCliente != null) {
        // An empty string, or any unknown key, means no sheet is open; closing a sheet resets the
        // key to "".
        when (hoja.value) {
            // Compartir el código y el enlace.
            "recomendar" -> HojaCompartirMensaje(
                titulo = "Recomendar ObbeRix",
                desc = "Se envía el mensaje con su código y el enlace.",
                msg = WhatsApp.mensajeRecomendar(idCliente),
                placeholder = "Mensaje para recomendar",
                hintTel = "Celular de su amigo",
                onCerrar = { hoja.value = "" },
                onAviso = { aviso = it },
            )
            // Recordarle al recomendado que conecte su banco.
            "recordar" -> {
                // celAmigo keeps the last number chosen; it is not cleared on close and is
                // replaced the next time a referral is tapped.
                val msg = "Un mensaje para ${celAmigo.value}: que conecte su banco y aproveche los días gratis."
                HojaCompartirMensaje(
                    titulo = "Recordarle por WhatsApp",
                    desc = msg,
                    msg = "¡Hola! ¿Ya probaste ObbeRix 🔊? Conecta tu banco en la app para que cada pago te lo diga en voz alta. Los primeros 15 días son gratis y tu registro ya quedó con mi código $idCliente. Si te enredas, en la app tocas «Necesito ayuda» y te acompañan.",
                    placeholder = "Mensaje para recordar",
                    hintTel = "Celular de su amigo",
                    onCerrar = { hoja.value = "" },
                    onAviso = { aviso = it },
                )
            }
        }
    }
}

private val IconoMenosRc = IconosD.deRuta("rc-menos", "M6 12h12", 3f)

// Estados de los recomendados, por clave.
internal val ESTADOS_RC = linkedMapOf(
    "prueba" to EstadoRc(Color(0xFFD97706), Color(0xFF92400E), IconosC.reloj, "EN PRUEBA GRATIS", "EN PRUEBA GRATIS"),
    "pago" to EstadoRc(VerdeRc, VerdeRc, IconosD.chuloGrueso, "YA PAGÓ", "YA PAGARON"),
    "no" to EstadoRc(Color(0xFF94A3B8), Color(0xFF475569), IconoMenosRc, "NO SIGUIÓ", "NO SIGUIERON"),
)
