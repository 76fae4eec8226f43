/*
 * Shows the owner's requests to ObbeRix and switches between three views: a confirmation card for
 * a request just sent, the new-request form, and the list. Which view shows comes from the
 * saveable `enviada` and `nueva` state, checked in that order. On entry it loads the requests with
 * `mirando = true`. While the list is visible and there are unseen answers, it marks them seen.
 * The form checks topic and text locally before calling `enviarSolicitud`. Its callback hands the
 * code and schedule up to the screen, which stores them and reloads.
 */
package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.HorarioSol
import com.obberix.app.model.SolicitudSp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/**
 * `k` is the key sent as the topic. It is compared with the selected `tema`, so a `modo` equal to
 * a key starts with that chip selected.
 */
private data class TemaSol(
    val k: String,
    val texto: String,
    val color: Color,
    val icono: ImageVector
)

/** Los temas de una solicitud nueva. */
private val TEMAS_SOL = listOf(
    TemaSol("datos", "Cambiar mis datos", Diseno.navy, IconosD.persona),
    TemaSol("negocio", "Mi negocio", Diseno.azul, IconosD.tiendaNg),
    TemaSol("banco", "Mi banco o mis avisos", verdeC, IconosD.bocina),
    TemaSol("plan", "Mi plan o mi pago", Diseno.naranja, IconosD.estrella),
    TemaSol("otra", "Otra cosa", gris2C, IconosC.pregunta),
)

/** La línea de estado de una solicitud. */
private fun estadoSol(s: SolicitudSp): EstadoSol = when (s.estado) {
    "en_proceso" -> EstadoSol("En proceso", Color(0xFFFFF7E6), Color(0xFF92400E), Color(0xFFD97706))
    "resuelta" -> EstadoSol("Resuelta", Color(0xFFDCFCE7), verdeTextoC, verdeC)
    "cerrada" -> EstadoSol(if (s.cerradaPorUsted) "Cerrada por usted" else "Cerrada", Diseno.fondo, gris2C, GrisCe)
    else -> EstadoSol("Recibida" + (s.plazo?.let { ": la revisamos en $it" } ?: ""), Sx.azulClaro, Diseno.navy, Diseno.azul)
}

/**
 * Las solicitudes del dueño a ObbeRix. [modo] "lista" muestra las suyas (y las deja vistas); otro
 * [modo] abre una nueva con ese tema ("nueva": sin tema escogido).
 */
@Composable
fun SolicitudesD(viewModel: MainViewModel, modo: String, onCerrar: () -> Unit) {
    // Every `modo` other than "lista" opens straight onto the form, and the choice survives
    // recreation.
    var nueva by rememberSaveable { mutableStateOf(modo != "lista") }
    // Código de la solicitud recién enviada y cuándo la atienden.
    var enviada by rememberSaveable { mutableStateOf<String?>(null) }
    // The sentence under the confirmation card, built from the schedule returned on sending.
    var cuando by rememberSaveable { mutableStateOf("") }
    var aviso by remember { mutableStateOf<String?>(null) }
    // The same self-clearing message as the profile screen: each new text restarts a 2800 ms
    // timer.
    LaunchedEffect(aviso) { if (aviso != null) { delay(2800); aviso = null } }
    LaunchedEffect(Unit) { viewModel.cargarSolicitudes(mirando = true) }
    // Las respuestas nuevas quedan vistas al verlas en la lista.
    val nuevas = viewModel.solicitudes?.nuevas ?: 0
    // Keyed on both values, so it runs again when the count changes or when the form gives way to
    // the list. Answers that arrive while the form is open are marked once the list shows.
    LaunchedEffect(nuevas, nueva) { if (nuevas > 0 && !nueva) viewModel.marcarSolicitudesVistas() }
    // A form opened from the list goes back to the list. The list, or a form opened directly with
    // a topic, closes the whole screen.
    val volver = { if (nueva && modo == "lista") nueva = false else onCerrar() }
    BackHandler(onBack = volver)

    Box(Modifier.fillMaxSize().background(Diseno.fondo)) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla(if (nueva) "Nueva solicitud" else "Mis solicitudes", IconosC.lista, volver)
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The delegated `enviada` is copied into a local val so that its non-null branch
                // can use it as a `String`.
                val codigo = enviada
                when {
                    codigo != null -> TarjetaRc {
                        Text("Recibimos su solicitud $codigo", color = Diseno.navy, fontSize = 19.sp, fontWeight = FontWeight.Black)
                        TextoSmall(cuando)
                        BotonSecundarioD("Ver mis solicitudes", Modifier.padding(top = 12.dp)) {
                            // Clearing both flags returns to the list, and the reload marks its
                            // answers as seen.
                            enviada = null; nueva = false; viewModel.cargarSolicitudes(mirando = true)
                        }
                    }
                    // "nueva" and "lista" open the form with no topic chosen; any other `modo` is
                    // passed on as the starting topic.
                    nueva -> FormularioSol(viewModel, if (modo == "nueva" || modo == "lista") null else modo) { c, horario ->
                        enviada = c
                        // With `dentro`, only the time is given. Otherwise `texto` follows in
                        // parentheses. With no schedule, a generic reply line is used.
                        cuando = horario?.let { if (it.dentro) "La atendemos ${it.cuando}." else "La atendemos ${it.cuando} (${it.texto})." }
                            ?: "Le respondemos aquí y por notificación."
                        // This reload passes no `mirando`, unlike the reload on entry and the one
                        // from the confirmation card.
                        viewModel.cargarSolicitudes()
                    }
                    else -> ListaSol(viewModel, { nueva = true }) { aviso = it }
                }
            }
        }
        aviso?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }
}

/** Las solicitudes, de la más nueva a la más vieja, con la respuesta de ObbeRix y el botón para cerrarlas. */
@Composable
private fun ListaSol(viewModel: MainViewModel, onNueva: () -> Unit, onAviso: (String) -> Unit) {
    BotonPrincipal("Nueva solicitud", icono = IconosD.mas, onClick = onNueva)
    val lista = viewModel.solicitudes
    when {
        // Before the first load there is no list. An error text is shown if present, and otherwise
        // the loading box.
        lista == null -> viewModel.errorSolicitudes?.let { Text(it, color = Diseno.rojo, fontSize = 16.sp) } ?: UiUtil.CargandoCuadro()
        lista.solicitudes.isEmpty() -> TextoSmall("No tiene solicitudes.")
        else -> lista.solicitudes.forEach { s ->
            val estado = estadoSol(s)
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank title falls back to the request code, and the orange dot marks
                    // requests with unseen answers.
                    Text(s.titulo.ifBlank { s.codigo }, Modifier.weight(1f), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Black)
                    if (s.nueva) Box(Modifier.size(10.dp).clip(CircleShape).background(Diseno.naranja))
                }
                // The meta line is code, then the business if there is one, then the date. The raw
                // `creadaEn` is shown when `Formato.dia` returns null.
                Text(
                    s.codigo + (s.negocio?.let { " · $it" } ?: "") + " · " + (Formato.dia(s.creadaEn) ?: s.creadaEn),
                    color = GrisCe, fontSize = 13.sp,
                )
                Row(
                    Modifier.padding(top = 6.dp).clip(RoundedCornerShape(50)).background(estado.fondo)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(estado.color))
                    Text(estado.texto, color = estado.tinta, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                }
                s.respuesta?.let {
                    Text("ObbeRix: $it", Modifier.padding(top = 6.dp), color = Diseno.texto, fontSize = 15.sp, lineHeight = 21.sp)
                }
                // The close button shows only when the request is closable and not already closed.
                if (s.cerrable && s.estado != "cerrada") {
                    // `enviandoSolicitud` is a single view-model flag, so every card's button
                    // shows "Un momento…" while any request is being sent. The callback's null
                    // means success and shows "Solicitud cerrada."
                    BotonOutline(if (viewModel.enviandoSolicitud) "Un momento\u2026" else "Cerrar la solicitud") {
                        viewModel.cerrarSolicitud(s.codigo) { onAviso(it ?: "Solicitud cerrada.") }
                    }
                }
            }
        }
    }
}

/** Una solicitud nueva: el tema, el negocio (si tiene varios) y lo que necesita. */
@Composable
private fun FormularioSol(viewModel: MainViewModel, temaInicial: String?, onEnviada: (String, HorarioSol?) -> Unit) {
    // The topic starts from `temaInicial` only once, then follows the chip the user taps.
    var tema by rememberSaveable { mutableStateOf(temaInicial) }
    // With exactly one business, its id is chosen at the start and sent without showing a picker.
    // With none or several, it starts as null.
    var punto by rememberSaveable { mutableStateOf(viewModel.puntos.singleOrNull()?.id) }
    var texto by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    TarjetaRc(altura = 0.dp) {
        Text("¿Sobre qué es?", color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TEMAS_SOL.forEach { t ->
                FilterChip(tema == t.k, { tema = t.k }, { Text(t.texto) },
                    leadingIcon = { Icon(t.icono, null, Modifier.size(18.dp), tint = t.color) })
            }
        }
        // The business picker appears only with two or more businesses, and "De ninguno" sets the
        // choice back to null.
        if (viewModel.puntos.size > 1) {
            Text("¿De cuál negocio?", Modifier.padding(top = 8.dp), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(punto == null, { punto = null }, { Text("De ninguno") })
                viewModel.puntos.forEach { p -> FilterChip(punto == p.id, { punto = p.id }, { Text(p.nombre) }) }
            }
        }
        OutlinedTextField(
            texto, { texto = it.take(1000); error = null }, Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text("Cuéntenos qué necesita") }, minLines = 4,
            isError = error != null,
            supportingText = error?.let { { Text(it, color = Diseno.rojo) } },
        )
        // The label changes while sending, and the click handler still runs its checks each time.
        BotonPrincipal(if (viewModel.enviandoSolicitud) "Enviando\u2026" else "Enviar", Modifier.padding(top = 8.dp)) {
            when {
                // The topic is checked before the text, so with both missing only "Escoja sobre
                // qué es." shows.
                tema == null -> error = "Escoja sobre qué es."
                texto.isBlank() -> error = "Escriba qué necesita."
                else -> viewModel.enviarSolicitud(tema!!, punto, texto.trim()) { codigo, horario, e ->
                    if (codigo != null) onEnviada(codigo, horario) else error = e
                }
            }
        }
    }
}
