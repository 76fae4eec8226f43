/*
 * Builds the settings screen. AjustesD lays out a fixed header over a scrolling column of
 * sections: payment alerts, remote help, Android checks, updates and account. When their saved
 * flags are true, it also draws the logout sheet and the delete-contact and policy dialogs outside
 * that layout. The policy dialog is put together from small functions that return lambdas closing
 * over the shared MutableState and the view model, so it reads modelo.politica and
 * modelo.errorPolitica again on each recomposition. RevisionAndroidAj turns view-model permission
 * flags into Fila rows, works out an overall colour and counts, and passes them to
 * RevisionTarjetaCompacta. The remaining composables are shared styling pieces: cards, section
 * titles, switches, marks, version chips and navigation rows.
 */
package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Miui
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/**
 * Keeps each dialog's visibility in saveable boolean flags. confirmarSalir and verPolitica are
 * handed into ajustesSessionContent together with the account card's scope, so that card can reach
 * the same state the dialogs read. The short notice lives in plain remember state and clears
 * itself on a timer.
 */
@Composable
fun AjustesD(viewModel: MainViewModel, acciones: Acciones, onVolver: () -> Unit, onRecomendar: () -> Unit, onAvisos: () -> Unit = {}) {
    val contexto = LocalContext.current
    val toques = remember { mutableIntStateOf(0) }
    // rememberSaveable: se conserva aunque Android recree la actividad.
    val simular = rememberSaveable { mutableStateOf(false) }
    val confirmarSalir = rememberSaveable { mutableStateOf(false) }
    val avisoBorrar = rememberSaveable { mutableStateOf(false) }
    val verPolitica = rememberSaveable { mutableStateOf(false) }

    // Aviso breve que se borra solo a los 2,8 s.
    val aviso = remember { mutableStateOf<String?>(null) }
    // The effect is keyed on the message, so a new message cancels the pending delay and gets its
    // own full 2.8 s. Setting it back to null restarts the effect, but the guard then does
    // nothing. Setting the same text again does not change the key and does not restart the timer.
    LaunchedEffect(aviso.value) { if (aviso.value != null) { delay(2800); aviso.value = null } }

    Box(Modifier.fillMaxSize().background(Diseno.fondo), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla("Ajustes", IconosD.ajustes, onVolver, contenido = {})

            // weight(1f) gives this column only the height left under the header, so the sections
            // scroll while the header stays put. The vertical scroll needs that bounded height.
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp, bottom = 24.dp)) {

                // 1) PRINCIPAL: avisos de pago.
                SectitAj("Avisos de pago", IconosD.bocina)
                CardSuenanAj(viewModel, { AbrirAppsNotificacionesD(contexto) }, onAvisos)

                // 2) Ayuda a distancia.
                SectitAj("Ayuda a distancia", IconosD.celularOndas)
                // The card's ColumnScope is passed in explicitly as an argument rather than used
                // as a receiver.
                TarjetaAj(padding = 16.dp) { ajustesControlContent(viewModel, this) }

                // 3) Que Android no apague la app.
                SectitAj("Que Android no apague la app", IconosD.escudoChulo)
                RevisionAndroidAj(viewModel, acciones)

                // 4) Actualizaciones.
                SectitAj("Actualizaciones", IconosD.descarga)
                ActualizacionesAj(viewModel, acciones)

                // 5) Cuenta y sesión del trabajador.
                TarjetaAj(padding = 0.dp, arriba = 22.dp) { ajustesSessionContent(viewModel, onRecomendar, verPolitica, confirmarSalir, this) }

                // 6) Versión instalada.
                Text("Versi\u00f3n 3.12.1 (50)", fontSize = 13.sp, color = GrisAj,
                    textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 16.dp).padding(vertical = 8.dp))
            }
        }
        // Placed after the Column inside the Box, so the notice is drawn over the content and
        // anchored at the bottom centre.
        aviso.value?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }

    // The dialogs and sheets sit outside the Box. Each one is shown only while its flag is true,
    // and every close path sets that flag back to false.
    if (simular.value) DialogoSimularPagos(viewModel, { simular.value = false })
    if (confirmarSalir.value) HojaPg("Cerrar sesi\u00f3n", { confirmarSalir.value = false }) {
        Text("\u00bfCerrar la sesi\u00f3n en este celular?", fontSize = 15.sp, color = Diseno.texto, modifier = Modifier.padding(bottom = 12.dp))
        // The flag is cleared first so the sheet closes, and then the session is ended through the
        // view model.
        Boton("Salir de la sesi\u00f3n", acento = Diseno.rojo, ancho = Modifier.fillMaxWidth()) { confirmarSalir.value = false; viewModel.cerrarSesion() }
        Spacer(Modifier.height(8.dp))
        Boton("Cancelar", ancho = Modifier.fillMaxWidth(), onClick = { confirmarSalir.value = false })
    }
    // In this dialog the confirm button only closes it, while the dismiss button is the one that
    // also ends the session.
    if (avisoBorrar.value) AlertDialog(
        onDismissRequest = { avisoBorrar.value = false },
        confirmButton = { TextButton(onClick = { avisoBorrar.value = false }) { Text("Entendido", color = Diseno.acentoClaro, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = { avisoBorrar.value = false; viewModel.cerrarSesion() }) { Text("Salir de la sesi\u00f3n", color = Diseno.rojo) } },
        title = { Text("Para eliminar el contacto", fontWeight = FontWeight.Bold, color = Diseno.texto) },
        text = { Text("En el celular: ve a \u00abAsistente de cobros\u00bb, quita el contacto de la lista de ayudantes y toca \u00abDar\u00bb para guardar. Luego cierra la sesi\u00f3n.", color = Diseno.textoSuave) },
        containerColor = Color.White,
    )
    // Tapping outside the dialog and pressing Cerrar both only clear verPolitica. The retry button
    // comes from BotonReintentarPolitica and exists only while errorPolitica is true.
    if (verPolitica.value) AlertDialog(
        onDismissRequest = CerrarPolitica(verPolitica),
        confirmButton = BotonCerrarPolitica(verPolitica),
        dismissButton = BotonReintentarPolitica(viewModel),
        title = { Text("Pol\u00edtica de tratamiento de datos", fontWeight = FontWeight.Bold, color = Diseno.texto) },
        text = TextoPolitica(viewModel),
        containerColor = Color.White,
    )
}

/**
 * Slate grey used for the version line and for the label of a version chip that is not marked new.
 */
private val GrisAj = Color(0xFF475569)

// ============================================================= HOJAS

private fun ConfirmarCerrarSesion(estado: MutableState<Boolean>, modelo: MainViewModel): @Composable () -> Unit = {
    TituloHojaNg("¿Cerrar sesión?")
    TextoHojaNg("Este celular deja de ver los pagos. Para volver a entrar necesita la llave que le dio el dueño.")
    Spacer(Modifier.height(18.dp))
    BotonRojoNg("Sí, cerrar") { estado.value = false; modelo.cerrarSesion() }
    Spacer(Modifier.height(8.dp))
    BotonSecundarioD("Cancelar") { estado.value = false }
}

// Al descartar la hoja de política solo se cierra esa hoja.
private fun CerrarPolitica(estado: MutableState<Boolean>): () -> Unit = { estado.value = false }

/**
 * Loaded policy text always wins. Otherwise an error message shows if loading failed, and a
 * loading text if not. For example, politica null with errorPolitica true shows the connection
 * message. The text scrolls so a long policy fits inside the dialog.
 */
private fun TextoPolitica(modelo: MainViewModel): @Composable () -> Unit = {
    val pol = modelo.politica
    val texto = pol?.texto ?: if (modelo.errorPolitica)
        "No se pudo cargar la política. Revise la conexión e intente de nuevo."
    else "Cargando…"
    androidx.compose.material3.Text(texto, Modifier.verticalScroll(rememberScrollState()))
}

/**
 * Only clears the flag. Like dismissing the dialog, it does not touch the loaded policy.
 */
private fun BotonCerrarPolitica(estado: MutableState<Boolean>): @Composable () -> Unit = {
    androidx.compose.material3.TextButton(onClick = { estado.value = false }) { Text("Cerrar") }
}

/**
 * When there is no error, the lambda emits nothing, so the dialog shows no second button.
 */
private fun BotonReintentarPolitica(modelo: MainViewModel): @Composable () -> Unit = {
    if (modelo.errorPolitica) {
        // Asks the view model to load the policy again. TextoPolitica then switches from the error
        // message to the text once politica is filled.
        androidx.compose.material3.TextButton(onClick = { modelo.cargarPolitica(true) }) { Text("Reintentar") }
    }
}

// ============================================================= REVISIÓN ANDROID

internal data class Fila(val ok: Boolean?, val texto: String, val nota: String?, val boton: String, val onClick: () -> Unit)

/**
 * ok is three-state: true means done, false means off, and null means not confirmed. The rows and
 * their counts decide the colour and wording of the whole card.
 */
@Composable
internal fun RevisionAndroidAj(modelo: MainViewModel, acciones: Acciones) {

    /**
     * Three rows are always added. The auto-start row is added only when Miui.esXiaomi is true, so
     * the card has either three or four rows.
     */
    val filas = buildList {
        add(Fila(modelo.bateriaSinRestriccion, "Batería sin restricciones", null, "Activar", acciones.activarBateria))
        add(Fila(modelo.permisoOverlayConcedido, "Mostrar el pago encima de otras apps", null, "Activar", acciones.activarPopup))
        add(Fila(modelo.permisoNotificaciones, "Notificaciones", null, "Activar", acciones.pedirNotificaciones))
        if (Miui.esXiaomi) {
            // Read once into a local, so the note and the row's ok value come from the same
            // reading.
            val inicioAutomatico = modelo.inicioAutomatico
            add(Fila(
                inicioAutomatico, "Inicio automático (Xiaomi, Redmi, POCO)",
                when (inicioAutomatico) {
                    true -> null
                    false -> "Está apagado: enciéndalo para ObbeRix."
                    null -> "Revise que esté encendido para ObbeRix."
                }, "Abrir", acciones.abrirInicioAutomatico
            ))
        }
    }
    /**
     * Counts only rows that are explicitly off. Unknown rows are counted separately on the next
     * line.
     */
    val fallidos = filas.count { it.ok == false }
    val pendientes = filas.count { it.ok == null }
    // Rojo si algo está apagado, ámbar si falta confirmar algo, verde si todo está listo.
    val (fondo, colorTexto, simbolo) = when {
        // A failure outranks a pending row. With one false row and one null row, the card turns
        // red with "✕" and the header says "Falta 1 ajuste", because faltan is tested before
        // revisar.
        fallidos > 0 -> Triple(Color(0xFFFEF2F2), Sx.rojo, "✕")
        pendientes > 0 -> Triple(Color(0xFFFFFBEB), Color(0xFFD97706), "!")
        else -> Triple(Color(0xFFF0FDF4), Color(0xFF15803D), "✓")
    }

    /**
     * Zero padding lets the coloured header band and each row's top line reach the card's edges.
     */
    TarjetaAj(0.dp) {
        RevisionTarjetaCompacta(fondo, filas, simbolo, colorTexto, fallidos, pendientes)
    }
}

/**
 * La tarjeta de "Ajustes y revisión": encabezado con el conteo y una fila por cada ajuste, con su marca de
 * estado, el texto, una nota opcional y un botón mientras el ajuste no esté resuelto.
 */
@Composable
internal fun ColumnScope.RevisionTarjetaCompacta(
    fondo: Color,
    filas: List<Fila>,
    marca: String,
    colorMarca: Color,
    faltan: Int,
    revisar: Int,
) {
    // Marked as a heading so accessibility services can jump to the summary.
    Row(
        Modifier
            .fillMaxWidth()
            .background(fondo)
            .padding(vertical = 12.dp)
            .semantics { heading() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MarcaAj(marca, colorMarca)
        Spacer(Modifier.size(8.dp))
        // Picks singular or plural wording. faltan = 1 gives "Falta 1 ajuste" and faltan = 3 gives
        // "Faltan 3 ajustes". Pending rows are only mentioned when nothing is off.
        val resumen = when {
            faltan > 0 -> if (faltan == 1) "Falta 1 ajuste" else "Faltan $faltan ajustes"
            revisar > 0 -> if (revisar == 1) "Revise 1 ajuste" else "Revise $revisar ajustes"
            else -> "Todo listo"
        }
        // Uses the red text colour when something is off, and otherwise the same colour as the
        // header mark.
        Text(
            resumen,
            color = if (faltan > 0) Sx.rojoTexto else colorMarca,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
        )
    }
    // Every row, the first included, draws a 1 dp line at its top edge, which also separates the
    // first row from the header.
    filas.forEach { f ->
        Row(
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    // Línea fina arriba de cada fila.
                    drawLine(Color.LightGray, Offset.Zero, Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
                }
                .heightIn(min = 52.dp)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // El símbolo y el color dicen el estado: resuelto, falta (en rojo) o por revisar.
            MarcaAj(
                when (f.ok) { true -> "✓"; false -> "✕"; null -> "!" },
                when (f.ok) { true -> Color(0xFF15803D); false -> Sx.rojo; null -> Color(0xFFD97706) },
            )
            // Takes the width left over, so the action button stays at the right edge however long
            // the label is.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(f.texto, color = Diseno.texto, fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                // Rows without a note show one line. A note is red when the setting is off and
                // amber-brown when it is unconfirmed.
                f.nota?.let {
                    Text(
                        it,
                        color = if (f.ok == false) Sx.rojoTexto else Color(0xFFB45309),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 19.sp,
                    )
                }
            }
            // The action button appears for rows that are off or unconfirmed. Resolved rows show
            // only the mark and the text.
            if (f.ok != true) {
                // Styled text acts as the button. It is clipped before the background and click so
                // the ripple keeps the rounded shape, and padded after the click so the whole
                // padded area can be tapped. The click label joins the action and the setting, for
                // example "Activar: Notificaciones".
                Text(
                    f.boton,
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Diseno.navy)
                        .clickable(onClickLabel = "${f.boton}: ${f.texto}", role = Role.Button, onClick = f.onClick)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

/** Chip con la clave y el número de versión. */
@Composable
internal fun ChipVersionAj(clave: String, version: String, nueva: Boolean) {
    // nueva switches the chip to the blue fill with white text, and the label is slightly faded.
    Column(Modifier.clip(RoundedCornerShape(12.dp))
        .background(if (nueva) Diseno.azul else Color(0xFFF1F5F9))
        .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(clave, color = if (nueva) Color.White.copy(0.85f) else GrisAj,
            fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 0.6.sp)
        Text(version, color = if (nueva) Color.White else Diseno.navy,
            fontSize = 16.sp, fontWeight = FontWeight.Black)
    }
}

/** Círculo de color con la marca en blanco. */
@Composable
internal fun MarcaAj(marca: String, color: Color) {
    // Fixed at 24 dp, so marks line up in the header and in every row.
    Box(Modifier.size(24.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        Text(marca, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
    }
}

/** Interruptor pastilla: el botón circular va a la izquierda o a la derecha según el estado. */
@Composable
fun InterruptorAj(encendido: Boolean, descripcion: String, onCambio: () -> Unit) {
    // Only the fill colour and the knob position show the state. Tapping calls onCambio and leaves
    // the state to the caller.
    val fondo = if (encendido) Color(0xFF2E7D3E) else Color(0xFFB8C2CC)
    Box(
        Modifier.size(52.dp, 30.dp).clip(RoundedCornerShape(15.dp)).background(fondo)
            .clickable(onClickLabel = descripcion,
                role = Role.Switch, onClick = onCambio),
        contentAlignment = Alignment.TopStart
    ) {
        // Knob position: 52 − 24 − 3 = 25 dp puts the knob 3 dp from the right edge when on, and 3
        // dp from the left when off. On the 30 dp height, a top inset of 3 dp leaves 3 dp below as
        // well.
        Box(
            Modifier
                .padding(top = 3.dp, start = if (encendido) 25.dp else 3.dp)
                .size(24.dp).clip(CircleShape).background(Color.White)
        )
    }
}

/** Encabezado de sección (divisor + ícono + título). */
@Composable
fun SectitAj(texto: String, icono: ImageVector) {
    // Two weighted lines share the free width equally, which keeps the icon and title centred.
    // When the title is long, each line shrinks but stays at least 14 dp wide.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            Modifier
                .weight(1f)
                .widthIn(min = 14.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(Color(0xFFC9D6E2))
        )
        Box(
            Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Diseno.navy),
            contentAlignment = Alignment.Center
        ) {
            Icon(icono, null, Modifier.size(17.dp), tint = Color.White)
        }
        Text(
            texto, color = Diseno.navy, fontSize = 17.sp,
            fontWeight = FontWeight.Black, textAlign = TextAlign.Center
        )
        Box(
            Modifier
                .weight(1f)
                .widthIn(min = 14.dp)
                .height(2.dp)
                .clip(RoundedCornerShape(1.dp))
                .background(Color(0xFFC9D6E2))
        )
    }
}

/** Tarjeta blanca con relleno. */
@Composable
fun TarjetaAj(
    padding: androidx.compose.ui.unit.Dp = 16.dp,
    arriba: androidx.compose.ui.unit.Dp = 0.dp,
    contenido: @Composable ColumnScope.() -> Unit
) {
    // The top padding is applied outside the card and acts as a margin. The inner padding is
    // applied last, so it sits inside the border.
    Column(
        Modifier
            .padding(top = arriba)
            .fillMaxWidth()
            .sombraD(6.dp, RoundedCornerShape(22.dp), alpha = 0.10f)
            .clip(RoundedCornerShape(22.dp))
            .background(Color.White)
            .border(1.dp, Diseno.bordeTarjeta, RoundedCornerShape(22.dp))
            .padding(padding),
        content = contenido
    )
}

// A clickable settings row: an icon, a label, a chevron unless the row is red,
// and a divider line along the top of every row except the first.
@Composable
internal fun FilaIrAj(color: Color, icono: ImageVector, texto: String,
                     rojo: Boolean = false, primera: Boolean = true, onClick: () -> Unit) {
    // primera defaults to true, which means no divider. Callers pass false for each row after the
    // first in a group.
    Row(
        Modifier.fillMaxWidth()
            .then(if (primera) Modifier else Modifier.drawBehind {
                drawLine(Color(0xFFEEF2F5), Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx())
            })
            .heightIn(min = 60.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(color),
            contentAlignment = Alignment.Center) {
            // On red rows both the icon and the label use the red text colour.
            Icon(icono, null, Modifier.size(20.dp), tint = if (rojo) Sx.rojoTexto else Color.White)
        }
        Text(texto, Modifier.weight(1f), color = if (rojo) Sx.rojoTexto else Diseno.navy,
            fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        if (!rojo) Icon(IconosD.chevron, null, Modifier.size(20.dp), tint = Diseno.azul)
    }
}
