/*
 * Runs the whole signed-out flow as a small state machine on one saveable string, paso, which the
 * when block turns into one screen at a time. Navigation goes through ir, which clears the view
 * model's error and remembers where the policy and terms screens should return to. The atras table
 * maps each step to its back target and feeds both the system back handler and the on-screen back
 * action. Field values live in saveable locals shared across steps, so a number typed on one
 * screen is already filled in on the next; the registration form is kept in viewModel.formRegistro
 * instead. Network work goes to MainViewModel calls whose callbacks decide whether to move on.
 */
package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.ComposableSingletonsPantallasSinLlave as PiezasSx
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Pantallas de quien aún no tiene llave: entrar con la llave de un negocio, iniciar sesión con la
 * cédula y la contraseña, crear la cuenta, recuperar la contraseña y leer la política y los términos.
 */
@Composable
fun PantallasSinLlave(viewModel: MainViewModel, acciones: Acciones) {
    // "inicio", "llave", "entrar", "bancos", "interesado", "documento", "registro", "olvide",
    // "olvideListo", "recuperar", "recuperada", "politica" o "terminos".
    var paso by rememberSaveable { mutableStateOf("inicio") }
    // A dónde vuelve la lectura de la política o de los términos.
    var antes by rememberSaveable { mutableStateOf("inicio") }
    // Shared by the entrar, documento, olvide and recuperar screens; each of them keeps only
    // digits.
    var doc by rememberSaveable { mutableStateOf("") }
    // Serves as the login password on entrar and as the new password on recuperar.
    var clave by rememberSaveable { mutableStateOf("") }
    var llave by rememberSaveable { mutableStateOf("") }
    // Shared by the interesado and olvide screens, capped at 10 digits on both.
    var celular by rememberSaveable { mutableStateOf("") }
    var codigo by rememberSaveable { mutableStateOf("") }
    var repetida by rememberSaveable { mutableStateOf("") }
    var nombre by rememberSaveable { mutableStateOf("") }
    var cual by rememberSaveable { mutableStateOf("") }
    // ir is the only path that records antes. Moving to politica or terminos saves the current
    // step, so their close button and back key return to it.
    val ir: (String) -> Unit = { p ->
        // Each screen starts without the previous one's error.
        viewModel.limpiarError()
        if (p == "politica" || p == "terminos") antes = paso
        paso = p
    }
    // Back targets work as follows. inicio and recuperada get null, so the handler is off and back
    // leaves the flow. registro goes back to documento, olvide and recuperar to entrar, and
    // politica and terminos to antes. Every other step, including interesadoListo and olvideListo,
    // goes to inicio.
    val atras = when (paso) {
        "inicio", "recuperada" -> null
        "interesado", "documento" -> "bancos"
        "registro" -> "documento"
        "olvide", "recuperar" -> "entrar"
        "politica", "terminos" -> antes
        else -> "inicio"
    }
    // Enabled only when a target exists, which leaves back to the system on inicio and recuperada.
    BackHandler(atras != null) { atras?.let(ir) }

    Column(
        Modifier.fillMaxSize().background(Diseno.fondo).statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
    ) {
        // Null whenever atras is null; otherwise a lambda that navigates through ir to that
        // target.
        val volver = atras?.let { { ir(it) } }
        when (paso) {
            "inicio" -> {
                CabSx("Bienvenido a ObbeRix", "ObbeRix **le dice en voz alta** cada pago que le llega a su negocio.")
                BoxWithConstraints(Modifier.padding(16.dp), content = PiezasSx.filaLogosBancos)
                // A message left by an earlier sign-out shows here, and both entry buttons clear
                // it before moving on.
                viewModel.mensajeSalida?.let { InfoSx(IconosD.info, it, arriba = 4.dp) }
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BotonPrincipal("ENTRAR CON UNA LLAVE", icono = IconosD.llave) { viewModel.limpiarMensajeSalida(); ir("llave") }
                    BotonSecundarioD("INICIAR COMO ADMINISTRADOR", icono = IconosD.persona) { viewModel.limpiarMensajeSalida(); ir("entrar") }
                    BotonSecundarioD("CREAR MI CUENTA", icono = IconosD.mas) { ir("bancos") }
                    // The stored seller key opens the same business again.
                    if (viewModel.puedeVolverAEntrar) {
                        // Shown only when the view model reports a stored key can be reused, and
                        // disabled while an activation runs.
                        BotonSecundarioD("VOLVER A ENTRAR", icono = IconosD.reintentar, habilitado = !viewModel.activando) {
                            viewModel.volverAEntrar {}
                        }
                    }
                    // The update button appears only when versionNueva is non-null, and its label
                    // shows that versionName.
                    viewModel.versionNueva?.let { v ->
                        BotonSecundarioD("ACTUALIZAR A LA ${v.versionName}", icono = IconosD.descarga, onClick = acciones.iniciarActualizacion)
                    }
                }
                ErrorSx(viewModel)
                EnlacesSx(ir)
            }
            "llave" -> {
                Cab2Sx(volver, "Entrar con llave", IconosD.llave, "Escriba la llave", "La llave tiene **8 letras y números**. Se la da el dueño del negocio.")
                TarjSx {
                    PiezasSx.iconoLlave()
                    // Input is uppercased, stripped to letters and digits and cut at 8; for
                    // example, "ab-12 cd34ef" becomes "AB12CD34".
                    CampoSx("Llave", llave, forma = SeparadoresSx.Llave) { v -> llave = v.uppercase().filter(Char::isLetterOrDigit).take(8) }
                    ErrorSx(viewModel)
                    BotonPrincipal(if (viewModel.activando) "ENTRANDO…" else "ENTRAR", Modifier.padding(top = 12.dp)) {
                        // The activando check stops a second request while the first is still
                        // running; login and the password change use the same guard.
                        if (!viewModel.activando) viewModel.activar(llave) {}
                    }
                }
            }
            "entrar" -> {
                Cab2Sx(volver, "Iniciar sesión", IconosD.candado, "Entre a su cuenta", "Con su **cédula o NIT** y su contraseña.")
                TarjSx {
                    CampoSx("Cédula o NIT", doc, KeyboardType.Number) { doc = it.filter(Char::isDigit) }
                    CampoSx("Contraseña", clave, clave = true) { clave = it }
                    ErrorSx(viewModel)
                    BotonPrincipal(if (viewModel.iniciandoSesion) "ENTRANDO…" else "ENTRAR", Modifier.padding(top = 12.dp)) {
                        if (!viewModel.iniciandoSesion) viewModel.iniciarSesion(doc, clave) {}
                    }
                    TextButton({ ir("olvide") }) { Text("Olvidé mi contraseña", fontWeight = FontWeight.Bold) }
                    TextButton({ ir("recuperar") }) { Text("Ya tengo un código", fontWeight = FontWeight.Bold) }
                }
                // Full quota: one of the open phones is closed to make room for this one.
                viewModel.cerrables?.takeIf { it.isNotEmpty() }?.let { lista ->
                    CabSx("Celulares abiertos", "Su plan permite **${viewModel.cupoCerrables}**. Cierre uno para entrar en este.")
                    // One row per open session: "Panel web" for a web session, else the model or
                    // "Celular", plus " · " and the formatted last use when ultimoUso is set.
                    lista.forEach { s ->
                        FilaSx((if (s.web) "Panel web" else s.modelo ?: "Celular") + (s.ultimoUso?.let { " · ${Formato.cuandoUso(it)}" } ?: ""), "Cerrar y entrar") {
                            // Repeats the same login with puntoCerrables and the chosen session
                            // id, so that session is closed to make room.
                            viewModel.iniciarSesion(doc, clave, viewModel.puntoCerrables, s.id) {}
                        }
                    }
                }
                if (viewModel.negociosParaEscoger.isNotEmpty()) {
                    CabSx("¿A qué negocio entra?", "Su cuenta tiene **varios negocios**.")
                    // Each entry is an (id, name) pair; picking one repeats the login with that
                    // business id.
                    viewModel.negociosParaEscoger.forEach { (id, nombreNegocio) ->
                        FilaSx(nombreNegocio, "Entrar") { viewModel.iniciarSesion(doc, clave, id) {} }
                    }
                }
            }
            "bancos" -> {
                PiezasSx.contenidoBancos(this)
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Starts loading the policy and terms before moving on, since the registro
                    // screen links to both.
                    BotonPrincipal("SÍ, CREAR MI CUENTA") { viewModel.cargarPolitica(); ir("documento") }
                    BotonSecundarioD("MI BANCO NO ESTÁ") { ir("interesado") }
                }
            }
            "interesado" -> {
                PiezasSx.cabeceraBancoAunNo()
                TarjSx {
                    CampoSx("¿Cuál es su banco?", cual) { cual = it }
                    CampoSx("Su nombre", nombre) { nombre = it }
                    CampoSx("Celular", celular, KeyboardType.Phone, prefijo = PiezasSx.prefijoPais, forma = SeparadoresSx.Celular) {
                        celular = it.filter(Char::isDigit).take(10)
                    }
                    ErrorSx(viewModel)
                    BotonPrincipal(if (viewModel.enviandoInteresado) "ENVIANDO…" else "ENVIAR", Modifier.padding(top = 12.dp)) {
                        // Sends the fixed kind "otro" with the typed bank, name and phone, and
                        // moves to interesadoListo only when the callback reports true.
                        viewModel.avisarInteresado("otro", cual, nombre, celular) { if (it) ir("interesadoListo") }
                    }
                }
            }
            "interesadoListo" -> {
                // There is nothing to submit here, and back from this step goes to inicio.
                Cab2Sx(volver, "Crear cuenta", IconosD.persona, "¡Listo!", "Le escribimos por WhatsApp cuando ObbeRix pueda avisarle los pagos de su banco.")
            }
            "documento" -> {
                Cab2Sx(volver, "Crear cuenta", IconosD.persona, "Su cédula o NIT", "Revisamos que no tenga cuenta todavía.")
                TarjSx {
                    CampoSx("Cédula o NIT", doc, KeyboardType.Number) { doc = it.filter(Char::isDigit) }
                    ErrorSx(viewModel)
                    BotonPrincipal(if (viewModel.consultando) "REVISANDO…" else "SEGUIR", Modifier.padding(top = 12.dp)) {
                        // The callback gets the document's state. null leaves the screen as it is,
                        // "registrado" sends the user to login, and any other value opens
                        // registro. The "registrado" branch sets paso directly instead of calling
                        // ir, because ir would clear the error it has just set.
                        viewModel.consultarDocumento(doc) { estado ->
                            when (estado) {
                                null -> {}
                                "registrado" -> { viewModel.errorDeEntrada("Esa cédula o NIT ya tiene cuenta: entre con su contraseña.", estado); paso = "entrar" }
                                else -> ir("registro")
                            }
                        }
                    }
                }
            }
            "registro" -> RegistroSx(viewModel, volver, ir)
            "olvide" -> {
                Cab2Sx(volver, "Recuperar acceso", IconosD.candado, "¿Olvidó su contraseña?", "ObbeRix lo llama al **celular de su cuenta** y le da un código.")
                TarjSx {
                    CampoSx("Cédula o NIT", doc, KeyboardType.Number) { doc = it.filter(Char::isDigit) }
                    CampoSx("Celular de la cuenta", celular, KeyboardType.Phone, prefijo = PiezasSx.prefijoPais, forma = SeparadoresSx.Celular) {
                        celular = it.filter(Char::isDigit).take(10)
                    }
                    ErrorSx(viewModel)
                    BotonPrincipal("PEDIR CÓDIGO", Modifier.padding(top = 12.dp)) {
                        // Moves to olvideListo only on a true result; otherwise the screen stays
                        // where it is.
                        viewModel.olvideClave(doc, celular) { if (it) ir("olvideListo") }
                    }
                }
            }
            "olvideListo" -> {
                // The card uses grande = true and a fixed content block. The button below is the
                // only way forward, and back returns to inicio.
                TarjSx(grande = true, PiezasSx.contenidoSolicitudRecibida)
                Column(Modifier.padding(horizontal = 16.dp)) { BotonPrincipal("YA TENGO EL CÓDIGO") { ir("recuperar") } }
            }
            "recuperar" -> {
                Cab2Sx(volver, "Recuperar acceso", IconosD.candado, "Cambie su contraseña", "Con el **código** que le dio ObbeRix.")
                TarjSx {
                    CampoSx("Cédula o NIT", doc, KeyboardType.Number) { doc = it.filter(Char::isDigit) }
                    // Codes are kept uppercase whatever case the user types.
                    CampoSx("Código", codigo) { codigo = it.uppercase() }
                    CampoSx("Contraseña nueva", clave, clave = true) { clave = it }
                    CampoSx("Repita la contraseña", repetida, clave = true) { repetida = it }
                    ErrorSx(viewModel)
                    BotonPrincipal(if (viewModel.guardandoClave) "GUARDANDO…" else "CAMBIAR CONTRASEÑA", Modifier.padding(top = 12.dp)) {
                        if (!viewModel.guardandoClave) {
                            // Both password fields go to recuperarClave, and a true result leads
                            // to recuperada, which has no back target.
                            viewModel.recuperarClave(doc, codigo, clave, repetida, false) { if (it) ir("recuperada") }
                        }
                    }
                }
            }
            "recuperada" -> {
                PiezasSx.pasoClaveCambiada(this)
                // Calls entrarRecuperado without changing paso here.
                Column(Modifier.padding(horizontal = 16.dp)) { BotonPrincipal("ENTRAR") { viewModel.entrarRecuperado() } }
            }
            "politica", "terminos" -> {
                // Keyed on Unit, so the load starts once each time this branch enters composition,
                // not on every recomposition.
                LaunchedEffect(Unit) { viewModel.cargarPolitica() }
                val texto = if (paso == "politica") viewModel.politica else viewModel.terminos
                Cab2Sx(volver, "ObbeRix", IconosD.documento,
                    if (paso == "politica") "Política de datos" else "Términos del servicio", "")
                TarjSx {
                    // Shows the loaded text; without it, the load error message when errorPolitica
                    // is set, else "Cargando…".
                    Text(
                        texto?.texto ?: if (viewModel.errorPolitica) "No se pudo cargar. Revise el internet." else "Cargando…",
                        color = Diseno.texto, fontSize = 15.sp, lineHeight = 22.sp,
                    )
                    // Retry calls cargarPolitica(true), unlike the plain call on entry.
                    if (viewModel.errorPolitica) TextButton({ viewModel.cargarPolitica(true) }) { Text("Reintentar") }
                    // Close returns to antes, the step saved when this screen was opened.
                    TextButton({ ir(antes) }, content = PiezasSx.textoCerrar)
                }
            }
        }
    }
}

/** El formulario de la cuenta nueva; lo escrito queda en [MainViewModel.formRegistro]. */
@Composable
private fun ColumnScope.RegistroSx(viewModel: MainViewModel, volver: (() -> Unit)?, ir: (String) -> Unit) {
    // The map is edited in place: each field reads its key with "" as the default and writes
    // straight back, so typed values stay in the view model while this composable is gone.
    val f = viewModel.formRegistro
    val contexto = LocalContext.current
    // The scope ties the photo preparation to this screen. A null uri, as from a cancelled picker,
    // keeps the current photo.
    val alcance = rememberCoroutineScope()
    // The picked photo is prepared (turned, shrunk, JPEG) before it is kept.
    val elegirFoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) alcance.launch { viewModel.fotoRegistro = prepararFotoBytes(contexto, uri) }
    }
    Cab2Sx(volver, "Crear cuenta", IconosD.persona, "Sus datos", "Cédula o NIT **${viewModel.documentoRegistro}**.")
    TarjSx {
        CampoSx("Nombres", f["nombres"] ?: "") { f["nombres"] = it }
        CampoSx("Apellidos", f["apellidos"] ?: "") { f["apellidos"] = it }
        CampoSx("Celular", f["telefono"] ?: "", KeyboardType.Phone, prefijo = PiezasSx.prefijoPais, forma = SeparadoresSx.Celular) {
            // The phone keeps digits only, at most 10.
            f["telefono"] = it.filter(Char::isDigit).take(10)
        }
        CampoSx("Correo (opcional)", f["correo"] ?: "", KeyboardType.Email) { f["correo"] = it.trim() }
        CampoSx("Contraseña", f["clave"] ?: "", clave = true) { f["clave"] = it }
        CampoSx("Código de quien lo recomendó (opcional)", f["codigoReferido"] ?: "") { f["codigoReferido"] = it.uppercase().trim() }
        BotonSecundarioD(if (viewModel.fotoRegistro == null) "AGREGAR FOTO (OPCIONAL)" else "CAMBIAR FOTO", Modifier.padding(top = 12.dp)) {
            elegirFoto.launch("image/*")
        }
        // Acceptance is stored as "si" or "" because the map holds only strings; it becomes a
        // boolean when the request is built.
        AceptoSx("Autorizo el tratamiento de mis datos", f["acepta"] == "si", { f["acepta"] = if (it) "si" else "" }) { ir("politica") }
        AceptoSx("Acepto los términos del servicio", f["aceptaTerminos"] == "si", { f["aceptaTerminos"] = if (it) "si" else "" }) { ir("terminos") }
        ErrorSx(viewModel)
        BotonPrincipal(if (viewModel.registrando) "CREANDO…" else "CREAR MI CUENTA", Modifier.padding(top = 12.dp)) {
            val datos = JSONObject()
            // Only non-blank values go into the JSON, and then acepta and aceptaTerminos are
            // overwritten as booleans. For example, {nombres: "X", correo: "", acepta: "si"}
            // becomes {"nombres":"X","acepta":true,"aceptaTerminos":false}.
            f.forEach { (k, v) -> if (v.isNotBlank()) datos.put(k, v) }
            datos.put("acepta", f["acepta"] == "si").put("aceptaTerminos", f["aceptaTerminos"] == "si")
            // The photo bytes travel as a separate argument, not inside the JSON.
            viewModel.registrarse(datos, viewModel.fotoRegistro) {}
        }
    }
}

/** Casilla para aceptar, con el enlace para leer lo que se acepta. */
@Composable
private fun AceptoSx(texto: String, marcado: Boolean, onCambio: (Boolean) -> Unit, onLeer: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(marcado, onCambio)
        // Tapping the label toggles the box too, by sending the inverse of marcado.
        Text(texto, Modifier.weight(1f).clickable { onCambio(!marcado) }, color = Diseno.texto, fontSize = 15.sp)
        TextButton(onLeer) { Text("Leer") }
    }
}

/** Campo de texto de estas pantallas; [clave] oculta lo escrito. */
@Composable
private fun CampoSx(
    rotulo: String,
    valor: String,
    teclado: KeyboardType = KeyboardType.Text,
    clave: Boolean = false,
    prefijo: (@Composable () -> Unit)? = null,
    forma: VisualTransformation = VisualTransformation.None,
    onCambio: (String) -> Unit,
) {
    OutlinedTextField(
        valor, onCambio, Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(rotulo) }, prefix = prefijo, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (clave) KeyboardType.Password else teclado),
        visualTransformation = if (clave) PasswordVisualTransformation() else forma,
    )
}

/** El error de la última acción, si lo hay. */
@Composable
private fun ErrorSx(viewModel: MainViewModel) {
    // Nothing is drawn while error is null.
    viewModel.error?.let {
        Text(it, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), color = Sx.rojoTexto, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** Una fila con su texto y el botón que la elige. */
@Composable
private fun FilaSx(texto: String, boton: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(texto, Modifier.weight(1f), color = Diseno.texto, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Pastilla(boton, Diseno.azul, onClick)
    }
}

/** Enlaces a la política de datos y a los términos. */
@Composable
private fun EnlacesSx(ir: (String) -> Unit) {
    // Opening either link from here saves the current step in antes, so closing the text returns
    // to it.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Center) {
        TextButton({ ir("politica") }) { Text("Política de datos") }
        TextButton({ ir("terminos") }) { Text("Términos del servicio") }
    }
}
