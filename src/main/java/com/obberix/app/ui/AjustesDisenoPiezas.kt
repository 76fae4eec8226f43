/*
 * Builds parts of a Compose settings screen: a switch row for remote adjustment, session rows, and
 * an update card, plus small helpers that read and write the MutableState holders the screen
 * passes around. ActualizacionesAj reads the update fields from MainViewModel and derives
 * installing, installed and error flags from the update message. It picks the card's accent brush,
 * icon and colors, then hands everything to ActualizacionesAjContenido, which chooses the title,
 * version chips, progress bar and action button. User actions go back through MainViewModel
 * methods and Acciones.iniciarActualizacion; none of these composables remember state of their
 * own.
 */
package com.obberix.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.model.VersionApp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

/**
 * Runs probarAvisoD and writes its result into message. A null result leaves the current message
 * text unchanged, so only a non-null outcome replaces it.
 */
internal fun probarAviso(context: Context, model: MainViewModel, message: MutableState<String>) {
    val resultado = probarAvisoD(context, model)
    if (resultado != null) writeText(message, resultado)
}
@Composable
internal fun ajustesControlContent(model: MainViewModel, scope: ColumnScope) {
    // The switch flips controlRemoto by passing the negation of the value read at click time. The
    // dot and label below read the same flag, so all three reflect one source in the model.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text("Permitir que ObbeRix ajuste este celular", Modifier.weight(1f), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 21.sp)
        InterruptorAj(model.controlRemoto, "Permitir que ObbeRix ajuste este celular") { model.cambiarControlRemoto(!model.controlRemoto) }
    }
    Text(
        "Para ayudarle sin ir a su negocio: hacer sonar un aviso de prueba, subir o bajar el volumen de los avisos, cambiar la voz y pedir que actualice la app. Cada cambio le sale en la pantalla.",
        Modifier.padding(top = 8.dp), color = GrisAj, fontSize = 15.sp, lineHeight = 22.sp)
    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The status dot uses one fixed color while controlRemoto is true and another while it is
        // false. The label text and its color switch on the same flag.
        Box(Modifier.size(8.dp).clip(CircleShape).background(Color(if (model.controlRemoto) 0xFF16A34A else 0xFF94A3B8)))
        Text(
            if (model.controlRemoto) "Encendido en este celular" else "Apagado en este celular",
            color = if (model.controlRemoto) Color(0xFF15803D) else GrisAj, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
    }
}
@Composable
internal fun ajustesSessionContent(model: MainViewModel, onNavigate: () -> Unit, privacyVisible: MutableState<Boolean>, confirmLogout: MutableState<Boolean>, scope: ColumnScope) {
    // Recomendar: visible solo para los dueños.
    if (model.esDueno) {
        FilaIrAj(Diseno.naranja, IconosD.regalo, "Recomendar ObbeRix", onClick = onNavigate)
    }
    // The policy row is marked primera only for non-owners, since for owners the recommend row
    // above comes first. Tapping it sets privacyVisible before asking the model to load the policy
    // with true.
    FilaIrAj(Color(0xFF0E7490), IconosD.documento, "Política de tratamiento de datos", primera = !model.esDueno) {
        privacyVisible.value = true
        model.cargarPolitica(true)
    }
    // Only non-owners get the logout row. Tapping it just sets confirmLogout to true and does not
    // sign out by itself.
    if (!model.esDueno) {
        FilaIrAj(Color(0xFFFEE2E2), IconosD.salir, "Cerrar sesión en este celular", rojo = true, primera = false) { confirmLogout.value = true }
    }
}
// Every fifth tap resets the counter and raises the hidden flag.
private fun advanceCounter(counter: MutableIntState, showDebug: MutableState<Boolean>) {
    writeCount(counter, readCount(counter) + 1)
    // The count is re-read after the increment, so the fifth tap sees 5. Because the check is ">=
    // 5", a count already above 5 also resets. The flag is only ever set here; clearShowDebug turns it
    // off.
    if (readCount(counter) >= 5) { writeCount(counter, 0); writeShowDebug(showDebug, true) }
}
/**
 * Both clear helpers reset their flag to false through the matching write helper.
 */
internal fun clearShowDebug(showDebug: MutableState<Boolean>) { writeShowDebug(showDebug, false) }
internal fun clearConfirmLogout(confirmLogout: MutableState<Boolean>) { writeConfirmLogout(confirmLogout, false) }
/**
 * These accessors wrap .value and .intValue so callers pass the state holders around. Writes go
 * into Compose snapshot state, so composables that read the holder recompose.
 */
internal fun readCount(counter: MutableIntState): Int = counter.intValue
internal fun writeCount(counter: MutableIntState, value: Int) { counter.intValue = value }
internal fun writeText(state: MutableState<String>, value: String) { state.value = value }
internal fun readText(state: MutableState<String>): String = state.value
/**
 * The showDebug, confirmLogout and privacyVisible flags each start false.
 */
internal fun initShowDebug(): MutableState<Boolean> = mutableStateOf(false)
internal fun readShowDebug(showDebug: MutableState<Boolean>): Boolean = showDebug.value
internal fun writeShowDebug(showDebug: MutableState<Boolean>, value: Boolean) { showDebug.value = value }
internal fun initConfirmLogout(): MutableState<Boolean> = mutableStateOf(false)
internal fun readConfirmLogout(confirmLogout: MutableState<Boolean>): Boolean = confirmLogout.value
internal fun writeConfirmLogout(confirmLogout: MutableState<Boolean>, value: Boolean) { confirmLogout.value = value }
internal fun initPrivacyVisible(): MutableState<Boolean> = mutableStateOf(false)
internal fun readPrivacyVisible(privacyVisible: MutableState<Boolean>): Boolean = privacyVisible.value
internal fun writePrivacyVisible(privacyVisible: MutableState<Boolean>, value: Boolean) { privacyVisible.value = value }
internal fun noOp() {}
/**
 * Secondary text color shared by the descriptions, the off label, the update details and the info
 * row.
 */
private val GrisAj = Color(0xFF475569)

/**
 * Marks the modified node as a polite live region, so accessibility services announce changes
 * without interrupting current speech.
 */
private fun Modifier.revisionAndroidAjSemantics(): Modifier = semantics {
    liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite
}

/**
 * Draws a 1 dp line along the top edge, from x 0 to the full width at y 0, behind the content.
 */
private fun Modifier.revisionAndroidAjDrawBehind(): Modifier = this.drawBehind {
    drawLine(
        color = Color(0xFFEEF2F5),
        start = Offset(0f, 0f),
        end = Offset(size.width, 0f),
        strokeWidth = 1.dp.toPx(),
    )
}

@Composable
internal fun ActualizacionesAj(
    model: MainViewModel,
    acciones: Acciones,
) {
    val versionNueva = model.versionNueva
    val progresoDescarga = model.progresoDescarga
    val mensajeActualizacion = model.mensajeActualizacion
    val instalando = mensajeActualizacion == "Instalando\u2026" ||
        (mensajeActualizacion != null && mensajeActualizacion.startsWith("Confirme"))
    val instalada = mensajeActualizacion == "Actualizaci\u00f3n instalada."
    // Any other non-null message counts as an error. For example, a network failure text is
    // neither installing nor installed, so hayError is true. A null message never sets it.
    val hayError = mensajeActualizacion != null && !instalando && !instalada
    val seActualizaSola = Actualizador.seActualizaSola
    val sinActualizacionPropia = !seActualizaSola
    val verde = Brush.horizontalGradient(listOf(Color(0xFF15803D), Color(0xFF4ADE80)))
    // Gradient, icon and colors of the card depend on the update state
    val quad = if (!seActualizaSola) {
        // Branches are checked in order, so a non-self-updating app wins over an error, and an
        // error wins over download progress. The last branch covers downloading or installing and
        // passes a null icon, which makes the content show the percentage instead of an icon.
        Quad(verde, IconosD.play, Color(0xFF15803D), Color(0xFFDCFCE7))
    } else if (hayError) {
        Quad(
            Brush.horizontalGradient(listOf(Sx.rojo, Color(0xFFF87171))),
            IconosD.exclamacion,
            Sx.rojo,
            Color(0xFFFEE2E2),
        )
    } else if (progresoDescarga == null && !instalando) {
        // With no download and no install in progress, a known new version gets the highlighted
        // card; otherwise the card shows the check mark.
        if (versionNueva != null) {
            Quad(
                Brush.horizontalGradient(listOf(Diseno.navy, Diseno.azul, Color(0xFF5BBEFF))),
                IconosD.estrella,
                Color.White,
                Diseno.azul,
            )
        } else {
            Quad(verde, IconosD.chuloGrueso, Color(0xFF15803D), Color(0xFFDCFCE7))
        }
    } else {
        Quad(
            Brush.horizontalGradient(listOf(Diseno.navy, Diseno.azul, Color(0xFF5BBEFF))),
            null,
            Diseno.navy,
            Sx.azulClaro,
        )
    }
    // Destructured in the same order Quad was built: brush, icon, icon tint, icon background.
    val (brush, vector, colorIcono, colorFondo) = quad
    // The content receives sinActualizacionPropia as its deGooglePlay flag. It also receives a
    // fixed literal as the installed version shown in the TIENE chip.
    TarjetaAj(0.dp) {
        ActualizacionesAjContenido(
            brush,
            colorFondo,
            sinActualizacionPropia,
            hayError,
            mensajeActualizacion,
            progresoDescarga,
            instalando,
            instalada,
            versionNueva,
            model,
            acciones,
            vector,
            colorIcono,
            "3.12.1 (50)",
        )
    }
}

@Composable
internal fun ColumnScope.ActualizacionesAjContenido(
    brush: Brush,
    colorFondo: Color,
    deGooglePlay: Boolean,
    errorInstalar: Boolean,
    detalle: String?,
    progreso: Float?,
    instalando: Boolean,
    instalada: Boolean,
    app: VersionApp?,
    model: MainViewModel,
    acciones: Acciones,
    icono: ImageVector?,
    colorIcono: Color,
    versionActual: String,
) {
    // Thin accent strip at the top of the card, painted with the brush chosen from the update
    // state.
    Box(Modifier.fillMaxWidth().height(6.dp).background(brush))

    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sin ícono se muestra el porcentaje de la descarga.
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(colorFondo),
            contentAlignment = Alignment.Center,
        ) {
            if (icono != null) {
                Icon(icono, null, Modifier.size(32.dp), tint = colorIcono)
            } else {
                // The percentage is truncated, not rounded: a progreso of 0.427 gives 42.7, shown
                // as 42%. A null progreso, as while installing, shows an ellipsis.
                Text(
                    progreso?.let { p -> "${(p * 100).toInt()}%" } ?: "…",
                    color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black,
                )
            }
        }

        // The first matching case wins, so titles follow the same priority as the card colors:
        // deGooglePlay, error, progress, installing, installed, known new version, then up to
        // date. An error with a null detalle falls back to a connectivity hint, and installing
        // with a null detalle shows an empty line.
        val (titulo, detalleTexto) = when {
            deGooglePlay -> "Se actualiza desde Google Play" to
                "Esta app se instaló desde Google Play: allá le llegan las versiones nuevas."
            errorInstalar -> "No se pudo instalar" to
                (detalle ?: "Revise que tenga internet y vuelva a intentar.")
            progreso != null -> "Descargando la versión nueva…" to
                "Puede seguir usando la app mientras tanto."
            instalando -> "Instalando la versión nueva…" to (detalle ?: "")
            instalada -> "Actualización instalada" to "Ya tiene la versión más reciente."
            app != null -> "Hay una versión nueva" to "Tarda un par de minutos y no pierde nada."
            else -> "Su app está al día" to "Tiene la versión más reciente."
        }
        // The title is both a heading and a polite live region, so screen readers announce it when
        // the update state changes its text.
        Text(
            titulo, Modifier.padding(top = 12.dp).semantics { heading(); liveRegion = LiveRegionMode.Polite },
            color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Text(
            detalleTexto, Modifier.padding(top = 4.dp),
            color = GrisAj, fontSize = 15.sp, lineHeight = 21.sp, textAlign = TextAlign.Center,
        )

        // De un vistazo: qué tiene y qué hay para él.
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChipVersionAj("TIENE", versionActual, false)
            // The arrow and NUEVA chip appear only when a new version is known, the app updates
            // itself, and the update has not just been installed.
            if (app != null && !deGooglePlay && !instalada) {
                Icon(IconosD.flechaDerecha, null, Modifier.size(20.dp), tint = Diseno.azul)
                ChipVersionAj("NUEVA", app.versionName, true)
            }
        }

        if (progreso != null) {
            // Barra de progreso de la descarga.
            Box(
                Modifier.padding(top = 14.dp).fillMaxWidth().height(8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(Color(0xFFE2E8F0)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill width is clamped to 0..1, so a progress of 1.3 draws a full bar and a
                // negative value draws an empty one.
                Box(
                    Modifier.fillMaxWidth(progreso.coerceIn(0f, 1f)).fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp)).background(Diseno.azul)
                )
            }
            // Permite cancelar la descarga en curso.
            val rojo = Sx.rojoTexto
            // heightIn keeps the tap area at least 44 dp tall. The click calls
            // model.cancelarActualizacion directly.
            Text(
                "Cancelar descarga",
                Modifier.padding(top = 6.dp).heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.Button, onClick = model::cancelarActualizacion)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                color = rojo, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
        } else if (!deGooglePlay && app != null && !instalada && !instalando) {
            // Lo que cambia en la versión nueva.
            if (!errorInstalar && app.notas.isNotBlank()) {
                Column(
                    Modifier.padding(top = 14.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Sx.azulClaro).padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "QUÉ CAMBIA", color = Diseno.azul, fontSize = 13.sp,
                        fontWeight = FontWeight.Black, letterSpacing = 0.6.sp,
                    )
                    // Each line of notas is trimmed, loses one leading bullet and then one leading
                    // dash, and blank lines are dropped. For example, "  - Arreglo\n\n• Nuevo"
                    // becomes two rows, "• Arreglo" and "• Nuevo".
                    app.notas.split("\n")
                        .map { it.trim().removePrefix("•").removePrefix("-").trim() }
                        .filter { it.isNotEmpty() }
                        .forEach { linea ->
                            Text(
                                "• $linea", color = Color(0xFF1E293B), fontSize = 15.sp,
                                lineHeight = 21.sp,
                            )
                        }
                }
            }
            // Reached when the app updates itself, a new version is known, and nothing is
            // downloading, installing or just installed. After an error, the button drops its icon
            // and runs a manual search again instead of calling iniciarActualizacion.
            BotonPrincipal(
                titulo = if (errorInstalar) "Reintentar instalación" else "Descargar e instalar",
                modifier = Modifier.padding(top = 14.dp),
                icono = if (errorInstalar) null else IconosD.descarga,
            ) {
                if (errorInstalar) model.buscarActualizacion(manual = true) else acciones.iniciarActualizacion()
            }
        } else if (!deGooglePlay && !instalando) {
            // Shown when the app updates itself and either no new version is known or one was just
            // installed. The button is disabled and relabelled while buscandoVersion is true.
            BotonSecundarioD(
                if (model.buscandoVersion) "Buscando…" else "Buscar actualizaciones",
                Modifier.padding(top = 14.dp),
                habilitado = !model.buscandoVersion,
            ) {
                // Tras instalar, descarta la versión anterior antes de volver a buscar.
                if (instalada) model.versionNueva = null
                // The outcome of this search is displayed below from model.resultadoBusqueda.
                model.buscarActualizacion(manual = true)
            }
            model.resultadoBusqueda?.let { res ->
                val buscar = res.startsWith("Tiene")
                Text(
                    res,
                    Modifier.padding(top = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (buscar) Color(0xFF15803D) else Sx.rojoTexto,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
            }
        }

        // Aviso de que la actualización conserva los datos.
        if (!deGooglePlay) {
            // Shown in every state where the app updates itself, including errors, downloads and
            // after installation.
            Row(
                Modifier.padding(top = 12.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    IconosD.info, null, Modifier.padding(top = 1.dp).size(18.dp),
                    tint = GrisAj,
                )
                Text(
                    "Android le pedirá confirmar. La app se actualiza encima: " +
                        "conserva su sesión, su configuración y los pagos pendientes.",
                    color = GrisAj, fontSize = 14.sp, lineHeight = 20.sp,
                )
            }
        }
    }
}
