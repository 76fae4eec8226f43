/*
 * Builds the root Compose screen: an update notice, a terms dialog for owners, then one screen
 * chosen from navigation state. That state lives in local rememberSaveable variables: the chosen
 * menu, the profile and plan flags, subPantalla, pantalla, volverA and puntoFoco. Callbacks handed
 * to child screens change these variables, while the view model supplies the role flags (esPunto,
 * esDueno) and the data. Inside BoxWithConstraints, full-screen screens are tested in a fixed
 * priority order and each returns early, so the first match hides everything below it. Otherwise
 * the menu content is drawn with a side rail or a bottom bar, depending on ventana.menuAlLado.
 */
package com.obberix.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.util.Distribucion
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.app.viewmodel.Pestana

/** Raíz de la interfaz: avisos de actualización y términos, menú de pestañas
 *  y las pantallas superpuestas del dueño (plan, perfil, mensajes, solicitudes…). */
@Composable
fun AppObberix(viewModel: MainViewModel, acciones: Acciones) {
    // Aviso de nueva versión de la app.
    viewModel.avisoActualizacion?.let { aviso ->
        AlertDialog(
            onDismissRequest = viewModel::posponerAvisoActualizacion,
            confirmButton = {
                TextButton({
                    // The notice is closed in the view model first, then the update is handed to
                    // acciones.actualizar.
                    viewModel.cerrarAvisoParaActualizar()
                    acciones.actualizar()
                }) { Text("ACTUALIZAR", fontWeight = FontWeight.Bold) }
            },
            dismissButton = if (viewModel.actualizacionObligada) null else ({
                // This button exists only when the update is not forced, so a forced update shows
                // the update button alone.
                TextButton(viewModel::posponerAvisoActualizacion) {
                    Text("Después", fontWeight = FontWeight.Bold)
                }
            }),
            title = { Text("Actualización disponible", fontWeight = FontWeight.Black) },
            text = {
                Text(
                    (if (viewModel.actualizacionObligada)
                        "ObbeRix le pide instalar la versión ${aviso.versionName}: toque «Actualizar»."
                    else
                        "Está disponible la versión ${aviso.versionName}.") +
                        (if (!aviso.notas.isBlank()) "\n\n${aviso.notas}" else "")
                )
            },
            containerColor = Color.White
        )
    }
    // Without esPunto, none of the menus or navigation below are composed: PantallasSinLlave takes
    // over and the function returns, though the update notice above can still show.
    if (!viewModel.esPunto) {
        PantallasSinLlave(viewModel, acciones)
        return
    }
    // El dueño debe aceptar los términos pendientes antes de seguir.
    if (viewModel.esDueno && viewModel.cuenta?.terminosPendientes == true && !viewModel.terminosPospuestos) {
        // LaunchedEffect(Unit) loads the terms once each time this dialog enters composition, not
        // on every recomposition.
        LaunchedEffect(Unit) { viewModel.cargarTerminos() }
        AlertDialog(
            onDismissRequest = viewModel::posponerTerminos,
            confirmButton = {
                TextButton(
                    viewModel::aceptarTerminos,
                    enabled = viewModel.terminos != null && !viewModel.aceptandoTerminos
                ) {
                    // The button stays disabled until viewModel.terminos is loaded and while
                    // acceptance is saving, and the label switches to show the save in progress.
                    Text(if (viewModel.aceptandoTerminos) "GUARDANDO…" else "ACEPTO", fontWeight = FontWeight.Black)
                }
            },
            dismissButton = {
                TextButton(viewModel::posponerTerminos) { Text("DESPUÉS", fontWeight = FontWeight.Bold) }
            },
            title = { Text("Términos del servicio", fontWeight = FontWeight.Black) },
            text = {
                Column {
                    // The price sentence is appended only when Distribucion.muestraCobro is true;
                    // otherwise the sentence just ends with a period.
                    Text(
                        "Para seguir usando ObbeRix, lea y acepte los términos del servicio" +
                            (if (Distribucion.muestraCobro) ": planes desde \$14.900 al mes (ObbeRix Básico)." else "."),
                        color = textoFuerte,
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.height(8.dp))
                    // Height is capped at 360dp with its own scroll, so long terms scroll inside
                    // the dialog instead of growing it past the buttons.
                    Text(
                        viewModel.terminos?.texto ?: "Cargando…",
                        modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
                        color = textoFuerte,
                        fontSize = 14.sp
                    )
                    // A load or save error appears under the terms, in the disconnected-state
                    // colour.
                    viewModel.errorTerminos?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(top = 6.dp),
                            color = estadoDesconectado,
                            fontSize = 15.sp
                        )
                    }
                }
            },
            containerColor = Color.White
        )
    }
    val context = LocalContext.current
    // Owners get NEGOCIO in the fourth slot and everyone else gets AYUDA; the first entry, INICIO,
    // acts as home for back handling.
    val menus = if (viewModel.esDueno)
        listOf(Menu.INICIO, Menu.PAGOS, Menu.COBRAR, Menu.NEGOCIO, Menu.AJUSTES)
    else
        listOf(Menu.INICIO, Menu.PAGOS, Menu.COBRAR, Menu.AYUDA, Menu.AJUSTES)
    // The saved menu survives recreation even if the role changes, so it can name a menu missing
    // from the current list; menuActual below handles that.
    var menuGuardado by rememberSaveable { mutableStateOf(menus.first()) }
    var verPerfil by rememberSaveable { mutableStateOf(false) }
    var verPlan by rememberSaveable { mutableStateOf(false) }
    // Pantalla dentro del contenido ("mes", "preguntas", "vendedores", "celulares", "avisos").
    var subPantalla by rememberSaveable { mutableStateOf<String?>(null) }
    // Pantalla completa ("recomendar", "mensajes[:id]", "solicitudes[:modo]", "eliminar").
    var pantalla by rememberSaveable { mutableStateOf<String?>(null) }
    // Pantalla a la que vuelve Solicitudes al cerrarse.
    var volverA by rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the punto that MiNegocioD should focus. elegir clears it, so callers set it after
    // calling elegir.
    var puntoFoco by rememberSaveable { mutableStateOf<Long?>(null) }
    // For example, NEGOCIO saved while the user is no longer an owner falls back to INICIO.
    val menuActual = if (menus.contains(menuGuardado)) menuGuardado else menus.first()
    // Saved profile and plan flags are ignored for non-owners even when they are true.
    val mostrarPerfil = verPerfil && viewModel.esDueno
    val mostrarPlan = verPlan && viewModel.esDueno

    // Switches menus and closes the profile, plan, sub-screen and focus, but leaves pantalla
    // untouched; only INICIO also resets the view model tab, to HOY.
    fun elegir(m: Menu) {
        menuGuardado = m
        verPerfil = false
        verPlan = false
        subPantalla = null
        puntoFoco = null
        when (m) {
            Menu.INICIO -> viewModel.elegirPestana(Pestana.HOY)
            else -> {}
        }
    }

    // These are null for non-owners, so the "perfil" and "plan" actions from InicioD do nothing
    // through ?.invoke.
    val abrirPerfil: (() -> Unit)? = if (viewModel.esDueno) ({ verPerfil = true }) else null
    val abrirPlan: (() -> Unit)? = if (viewModel.esDueno) ({ verPlan = true }) else null
    val irARango = {
        menuGuardado = Menu.PAGOS
        viewModel.elegirPestana(Pestana.RANGO)
    }
    // Of several enabled BackHandlers, the one composed last gets back presses first. When a
    // sub-screen is open on a non-home menu, the handler at 163 closes the sub-screen before this
    // one returns to home.
    BackHandler(!mostrarPerfil && !mostrarPlan && menuActual != menus.first()) {
        elegir(menus.first())
    }
    BackHandler(!mostrarPerfil && !mostrarPlan && subPantalla != null) {
        subPantalla = null
    }
    // Only owners can open the recommend screen; for others the call is a no-op.
    val recomendar = {
        if (viewModel.esDueno) pantalla = "recomendar"
    }
    // volverA is cleared so closing Solicitudes returns to no full screen. "lista" maps to plain
    // "solicitudes", while "datos" becomes "solicitudes:datos".
    val abrirSolicitudes: (String) -> Unit = { modo ->
        if (viewModel.esDueno) {
            volverA = null
            pantalla = if (modo == "lista") "solicitudes" else "solicitudes:$modo"
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Window size from the constraints drives layout choices such as menuAlLado.
        val ventana = Ventana(maxWidth, maxHeight)
        val asistente = viewModel.asistente
        // For owners, the wizard takes the whole screen when its paso is not asistenteDeAntes, or
        // the business sign-up does when there is no wizard but alta is set. Steps where
        // asistenteDeAntes holds appear instead as DialogoBanco over the normal UI.
        if (viewModel.esDueno && (asistente != null && !asistenteDeAntes(asistente.paso) ||
                asistente == null && viewModel.alta != null)) {
            if (asistente != null) {
                // When the wizard finishes, it returns to INICIO with the profile, plan and
                // sub-screen closed.
                AsistenteD(viewModel) {
                    verPerfil = false
                    verPlan = false
                    subPantalla = null
                    elegir(Menu.INICIO)
                }
            } else {
                AltaNegocioD(viewModel)
            }
            // The in-app payment notice is drawn over the wizard too, at top centre.
            Box(Modifier.align(Alignment.TopCenter)) { AvisoPagoEnAppD(viewModel) }
            return@BoxWithConstraints
        }
        // The full-screen checks run in this priority order: recommend, messages, requests, delete
        // account, plan, profile.
        if (viewModel.esDueno && pantalla == "recomendar") {
            RecomendarD(viewModel) { pantalla = null }
            return@BoxWithConstraints
        }
        val pantallaActual = pantalla
        // Messages are open to every role. For "mensajes:42", removePrefix leaves ":42", then
        // "42", which parses to 42L. Plain "mensajes" gives "", and a non-numeric id gives null.
        if (pantallaActual != null && (pantallaActual == "mensajes" || pantallaActual.startsWith("mensajes:"))) {
            MensajesD(
                viewModel,
                pantallaActual.removePrefix("mensajes").removePrefix(":").toLongOrNull(),
                { pantalla = null },
                {
                    // With volverA set, closing Solicitudes reopens the plain messages list rather
                    // than a specific message.
                    volverA = "mensajes"
                    pantalla = "solicitudes"
                },
                { accion ->
                    pantalla = null
                    // pantalla is already cleared, so messages close even when an owner-only
                    // action is ignored; for non-owners, "preguntas" opens the AYUDA menu instead.
                    when (accion) {
                        "preguntas" -> if (viewModel.esDueno) subPantalla = "preguntas" else elegir(Menu.AYUDA)
                        "terminos" -> abrirEnNavegador(context, "https://portal.example/terminos")
                        "actualizar_app" -> elegir(Menu.AJUSTES)
                        "politica" -> abrirEnNavegador(context, "https://portal.example/privacidad")
                        "mi_plan" -> if (viewModel.esDueno) verPlan = true
                        "agregar_banco" -> if (viewModel.esDueno) elegir(Menu.NEGOCIO)
                    }
                }
            )
            return@BoxWithConstraints
        }
        if (viewModel.esDueno && pantallaActual != null &&
            (pantallaActual == "solicitudes" || pantallaActual.startsWith("solicitudes:"))) {
            // "solicitudes:nueva" yields mode "nueva", while "solicitudes" yields "" and ifEmpty
            // turns it into "lista".
            SolicitudesD(
                viewModel,
                pantallaActual.removePrefix("solicitudes").removePrefix(":").ifEmpty { "lista" },
                {
                    // Restores the saved return screen once and then clears it; when
                    // abrirSolicitudes opened this screen, volverA is null and the screen simply
                    // closes.
                    pantalla = volverA
                    volverA = null
                }
            )
            return@BoxWithConstraints
        }
        if (viewModel.esDueno && pantalla == "eliminar") {
            EliminarCuentaD(
                viewModel,
                { pantalla = null },
                {
                    // The second callback leaves delete-account and opens the plan screen.
                    pantalla = null
                    verPlan = true
                }
            )
            return@BoxWithConstraints
        }
        // Plan is tested before profile, so opening the plan from the profile keeps verPerfil true
        // and closing the plan reveals the profile again.
        if (mostrarPlan) {
            MiPlanD(viewModel, { verPlan = false }, recomendar)
            return@BoxWithConstraints
        }
        if (mostrarPerfil) {
            MiPerfilD(
                viewModel,
                { verPerfil = false },
                {
                    verPerfil = false
                    elegir(Menu.NEGOCIO)
                },
                {
                    // Clearing verPerfil lets the content below show the celulares sub-screen.
                    verPerfil = false
                    subPantalla = "celulares"
                },
                { verPlan = true },
                { pantalla = "eliminar" },
                { abrirSolicitudes("lista") },
                { abrirSolicitudes("datos") }
            )
            return@BoxWithConstraints
        }
        // A sub-screen wins over the menu screen. Owner-only sub-screens fall through to the menu
        // content for non-owners.
        val contenido: @Composable (Modifier) -> Unit = { m ->
            Box(m) {
                when {
                    subPantalla == "mes" && viewModel.esDueno -> MiMesD(viewModel) { subPantalla = null }
                    subPantalla == "preguntas" -> PreguntasD(
                        viewModel,
                        { abrirSolicitudes("nueva") },
                        { subPantalla = null }
                    )
                    subPantalla == "vendedores" && viewModel.esDueno -> VendedoresD(viewModel) { subPantalla = null }
                    subPantalla == "celulares" && viewModel.esDueno -> CelularesD(
                        viewModel,
                        { subPantalla = null },
                        { verPlan = true }
                    )
                    subPantalla == "avisos" -> AvisosPagoD(
                        viewModel,
                        { subPantalla = null },
                        {
                            // Abre Negocio con el foco en el primer punto que anuncia.
                            val id = viewModel.puntos.firstOrNull { it.anuncia }?.id
                            // puntoFoco must be set after elegir, because elegir resets it to
                            // null.
                            elegir(Menu.NEGOCIO)
                            puntoFoco = id
                        }
                    )
                    else -> when (menuActual) {
                        // Unmatched actions of the form "mensaje:7" open pantalla "mensajes:7";
                        // other unknown actions are ignored.
                        Menu.INICIO -> InicioD(viewModel, acciones) { accion ->
                            when (accion) {
                                "preguntas" -> subPantalla = "preguntas"
                                "perfil" -> abrirPerfil?.invoke()
                                "ajustes" -> elegir(Menu.AJUSTES)
                                "mensajes" -> pantalla = "mensajes"
                                "mes" -> if (viewModel.esDueno) subPantalla = "mes"
                                "plan" -> abrirPlan?.invoke()
                                "pagos" -> elegir(Menu.PAGOS)
                                "vendedores", "celulares" -> if (viewModel.esDueno) subPantalla = accion
                                "recomendar" -> recomendar()
                                "solicitudes" -> abrirSolicitudes("lista")
                                "negocio" -> elegir(Menu.NEGOCIO)
                                else -> if (accion.startsWith("mensaje:")) {
                                    pantalla = "mensajes:" + accion.removePrefix("mensaje:")
                                }
                            }
                        }
                        Menu.PAGOS -> PagosD(viewModel) { elegir(Menu.INICIO) }
                        Menu.NEGOCIO -> MiNegocioD(
                            viewModel,
                            puntoFoco,
                            { codigo: String, id: Long ->
                                puntoFoco = id
                                // The punto id is kept for focus, and codigo becomes the
                                // Solicitudes mode.
                                abrirSolicitudes(codigo)
                            },
                            { elegir(Menu.INICIO) }
                        )
                        Menu.AJUSTES -> AjustesD(
                            viewModel,
                            acciones,
                            { elegir(Menu.INICIO) },
                            recomendar,
                            { subPantalla = "avisos" }
                        )
                        Menu.COBRAR -> CobrarD(viewModel, { elegir(Menu.INICIO) }, { elegir(Menu.NEGOCIO) })
                        // Under AYUDA, PreguntasD gets no new-request callback, unlike the
                        // "preguntas" sub-screen.
                        Menu.AYUDA -> PreguntasD(viewModel, onVolver = { elegir(Menu.INICIO) })
                    }
                }
            }
        }
        // El menú solo marca la pestaña cuando no hay otra sub-pantalla abierta.
        if (ventana.menuAlLado) {
            Row(Modifier.fillMaxSize()) {
                // "avisos" is the one sub-screen that still highlights the current menu; any other
                // sub-screen passes null. The bottom bar repeats the same condition in another
                // form.
                RielMenu(menus, if (subPantalla != null && subPantalla != "avisos") null else menuActual, ::elegir)
                contenido(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Column(Modifier.fillMaxSize()) {
                contenido(Modifier.weight(1f).fillMaxWidth())
                MenuAbajo(menus, if (subPantalla == null || subPantalla == "avisos") menuActual else null, ::elegir)
            }
        }
        // The payment detail is composed after the layout, so it sits above the menu content; the
        // full screens return before reaching it.
        viewModel.pagoAbierto?.let { pago ->
            DetallePagoD(viewModel, pago, viewModel::cerrarPago)
        }
        Box(Modifier.align(Alignment.TopCenter)) { AvisoPagoEnAppD(viewModel) }
    }
    // These owner dialogs sit outside the box, so they are composed whichever branch returned
    // early inside it.
    if (viewModel.esDueno) {
        viewModel.ventanaPunto?.let { id ->
            viewModel.puntos.firstOrNull { it.id == id }?.let { punto ->
                DialogoPunto(viewModel, punto)
            }
        }
        viewModel.asistente?.let { asistente ->
            if (asistenteDeAntes(asistente.paso)) {
                DialogoBanco(viewModel)
            }
        }
    }
    // QR windows are composed for every user that reaches this point, owner or not.
    VentanasQr(viewModel)
}

private fun abrirEnNavegador(contexto: Context, url: String) {
    runCatching {
        // NEW_TASK lets startActivity work from a non-Activity context; runCatching discards any
        // failure, such as no app being able to open the link.
        contexto.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
