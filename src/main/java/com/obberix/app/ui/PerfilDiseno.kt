/*
 * Shows the owner's profile screen and the dialogs it opens. On entry it asks the view model to
 * load the profile, and it shows a spinner or an error with a retry button until
 * `viewModel.perfil` has a `cliente`. After that it shows the photo, the data rows and the account
 * buttons. Two saveable flags open the email and password dialogs, which are drawn outside the
 * main `Box`. Short messages go into `aviso`, which clears itself after 2800 ms. The email dialog
 * keeps its own draft and error state, while the password dialog reads and writes form state held
 * in the view model.
 */
package com.obberix.app.ui

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.FormularioClave
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Perfil del dueño: su foto, sus datos (nombre y documento solo los cambia ObbeRix), el correo, la
 * contraseña, y las salidas a sus negocios, celulares, plan, solicitudes y a eliminar la cuenta.
 */
@Composable
fun MiPerfilD(
    viewModel: MainViewModel,
    onVolver: () -> Unit,
    onNegocio: () -> Unit,
    onCelulares: () -> Unit,
    onPlan: () -> Unit,
    onEliminar: () -> Unit,
    onSolicitudes: () -> Unit,
    onDatos: () -> Unit,
) {
    val context = LocalContext.current
    val alcance = rememberCoroutineScope()
    // The dialog flags use `rememberSaveable`, so an open dialog reopens after the activity is
    // recreated. `aviso` uses plain `remember`, so a passing message is never restored.
    var editarCorreo by rememberSaveable { mutableStateOf(false) }
    var cambiarClave by rememberSaveable { mutableStateOf(false) }
    var aviso by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on `aviso`, so each new message cancels the pending delay and gets a
    // full 2800 ms. Setting it back to null restarts the effect, but the null check ends it at
    // once.
    LaunchedEffect(aviso) { if (aviso != null) { delay(2800); aviso = null } }
    // The `Unit` key loads the profile once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.cargarPerfil() }
    // The system back gesture does the same as the header's back arrow.
    BackHandler(onBack = onVolver)
    // La foto elegida se prepara (recortada y en JPEG) antes de subirla.
    val elegirFoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) alcance.launch {
            // A null result means the picked image could not be read, so nothing is uploaded. The
            // upload callback gets null on success or an error text, and either one becomes the
            // `aviso`.
            val jpeg = prepararFotoBytes(context, uri)
            if (jpeg == null) aviso = "No se pudo leer esa imagen."
            else viewModel.cambiarFotoCuenta(jpeg) { aviso = it ?: "Foto cambiada." }
        }
    }
    // This is null until the profile has loaded. It is read again below to seed the email dialog,
    // which falls back to "" when there is none.
    val cliente = viewModel.perfil?.cliente

    Box(Modifier.fillMaxSize().background(Diseno.fondo)) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla("Mi perfil", IconosD.persona, onVolver)
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 24.dp)) {
                // The whole body depends on `cliente`, so no data rows or buttons exist until the
                // profile arrives.
                if (cliente == null) {
                    // Sin perfil todavía: cargando, o el error con su botón.
                    val error = viewModel.errorPerfil
                    // The error is hidden while `cargandoPerfil` is true. Pressing retry therefore
                    // swaps the message back to the spinner until the new load finishes.
                    if (error != null && !viewModel.cargandoPerfil) {
                        Text(error, Modifier.padding(top = 16.dp), color = Diseno.rojo, fontSize = 16.sp)
                        TextButton(viewModel::cargarPerfil, content = reintentarLabel)
                    } else UiUtil.CargandoCuadro()
                } else {
                    Row(Modifier.fillMaxWidth().padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        FotoPf(viewModel.fotoCuenta, cliente.nombre)
                        Column(Modifier.weight(1f).padding(start = 14.dp)) {
                            Text(cliente.nombre ?: "", color = Diseno.navy, fontSize = 21.sp, fontWeight = FontWeight.Black)
                            // `Formato.dia` is tried first. `Formato.fechaBonita` is used only
                            // when `dia` returns null for that value.
                            cliente.desde?.let { Text("Cliente desde ${Formato.dia(it) ?: Formato.fechaBonita(it)}", color = grisC, fontSize = 14.sp) }
                        }
                    }
                    // While an upload runs, the label changes and clicks are ignored in the
                    // handler, so a second picker cannot open over a pending upload.
                    BotonOutline(if (viewModel.subiendoFotoCuenta) "Subiendo\u2026" else "Cambiar foto") {
                        if (!viewModel.subiendoFotoCuenta) elegirFoto.launch("image/*")
                    }

                    Seccion("Sus datos") {
                        // The name and document rows get only a lock as their trailing content,
                        // with no edit action.
                        FilaPf("Nombre", cliente.nombre ?: "", ComposableSingletonsPerfilDiseno.candadoNombre)
                        FilaPf("Cédula o NIT", cliente.documento ?: "", ComposableSingletonsPerfilDiseno.candadoDocumento)
                        FilaPf("Celular", Formato.telefono(cliente.telefono))
                        // Only the email row has an action. It sets the flag that draws
                        // `VentanaCorreoPf` below, and "Sin correo" is shown when there is no
                        // email.
                        FilaPf("Correo", cliente.correo ?: "Sin correo") {
                            TextButton({ editarCorreo = true }) { Text("Cambiar", color = Diseno.azul, fontWeight = FontWeight.Bold) }
                        }
                        // The ID row appears only when `idCliente` is not null, and its button
                        // hands that same id to `copiar`.
                        cliente.idCliente?.let { id ->
                            FilaPf("ID de cliente", id) { TextButton({ copiar(context, id) }, content = copiarLabel) }
                        }
                        TextoSmall("El nombre y la cédula solo los cambia ObbeRix.")
                        BotonOutline("Pedir un cambio de datos", onDatos)
                    }

                    Seccion("Seguridad") {
                        TextoSmall("La contraseña con que entra a la app desde otro celular.")
                        BotonOutline("Cambiar contraseña") { cambiarClave = true }
                    }

                    Seccion("Su cuenta") {
                        // The business names are joined with " · " into one line, which is skipped
                        // when the list is null or empty.
                        viewModel.perfil?.negocios?.takeIf { it.isNotEmpty() }?.let { ns ->
                            TextoSmall(ns.joinToString(" · ") { it.nombre })
                        }
                        Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            BotonSecundarioD("Mis negocios", icono = IconosD.tiendaNg, onClick = onNegocio)
                            BotonSecundarioD("Celulares con sesión", icono = IconosD.celular, onClick = onCelulares)
                            BotonSecundarioD("Mi plan", icono = IconosD.estrella, onClick = onPlan)
                            BotonSecundarioD("Mis solicitudes", icono = IconosC.lista, onClick = onSolicitudes)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // This only calls `onEliminar`. No confirmation is asked on this screen.
                    TextButton(onEliminar, Modifier.fillMaxWidth()) {
                        Text("Eliminar mi cuenta", color = Diseno.rojo, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        // It is drawn last inside the `Box`, so the message floats above the scrolling content at
        // the bottom edge.
        aviso?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }

    // Both dialogs sit outside the `Box` and show while their flag is true. The email dialog
    // reports its success text through `aviso` and closes by clearing its flag.
    if (editarCorreo) VentanaCorreoPf(viewModel, cliente?.correo ?: "", { editarCorreo = false }) { aviso = it }
    if (cambiarClave) VentanaClavePf(viewModel) { cambiarClave = false }
}

/** La foto de la cuenta en un círculo; sin foto, la inicial del nombre. */
@Composable
private fun FotoPf(foto: ByteArray?, nombre: String?) {
    // The decode is keyed on `foto`, and `ByteArray` keys compare by identity. A new array
    // instance decodes again even with the same bytes. A failed decode yields null, which falls
    // back to the initial.
    val imagen = remember(foto) { foto?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
    val m = Modifier.size(72.dp).clip(CircleShape)
    if (imagen != null) Image(imagen, "Foto de su cuenta", m, contentScale = ContentScale.Crop)
    else Box(m.background(Diseno.navy), contentAlignment = Alignment.Center) {
        // Shows the first character of the name; a null name leaves the navy circle empty.
        Text(nombre?.take(1) ?: "", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
    }
}

/** Un dato del perfil: rótulo, valor y, a la derecha, lo que se le pueda hacer. */
@Composable
private fun FilaPf(rotulo: String, valor: String, derecha: @Composable () -> Unit = {}) {
    // The weighted column takes all the width left over, which pushes `derecha` to the right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(rotulo, color = grisC, fontSize = 14.sp)
            Text(valor, color = Diseno.texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        // `derecha` defaults to an empty lambda, so rows without an action show only label and
        // value.
        derecha()
    }
}

/** Ventana para cambiar el correo; vacío lo quita. */
@Composable
private fun VentanaCorreoPf(viewModel: MainViewModel, actual: String, onCerrar: () -> Unit, onAviso: (String) -> Unit) {
    // The draft starts from `actual` only the first time. Later changes to `actual` do not reset
    // what the user typed.
    var correo by rememberSaveable { mutableStateOf(actual) }
    var error by remember { mutableStateOf<String?>(null) }
    var guardando by remember { mutableStateOf(false) }
    VentanaFormulario("Su correo", onCerrar, botones = {
        BotonVentana("Cancelar", Modifier.weight(1f), onClick = onCerrar)
        BotonVentana(if (guardando) "Guardando\u2026" else "Guardar", Modifier.weight(1f), relleno = true, enabled = !guardando) {
            guardando = true
            // The email is sent trimmed. A null `problema` means success, which shows a message
            // and closes the dialog. Any text stays as the field error and the dialog stays open.
            viewModel.cambiarCorreo(correo.trim()) { problema ->
                guardando = false
                error = problema
                if (problema == null) { onAviso("Correo guardado."); onCerrar() }
            }
        }
    }) {
        TextoSmall("Ahí le llegan los comprobantes de su plan.")
        // Each keystroke clears the previous error.
        Campo("Correo electrónico", correo, { correo = it; error = null }, KeyboardType.Email, error)
    }
}

/** Ventana para cambiar la contraseña con el formulario del view model; al salir, se limpia. */
@Composable
private fun VentanaClavePf(viewModel: MainViewModel, onCerrar: () -> Unit) {
    // A `DisposableEffect` body must end in an `onDispose` result. `LimpiarFormularioClave`
    // supplies the cleanup that runs when the dialog leaves composition.
    DisposableEffect(Unit) { LimpiarFormularioClave(viewModel) }
    // The map is keyed by `FormularioClave.Campo`. A field with no entry shows no error.
    val errores = viewModel.erroresClave
    AlertDialog(
        onDismissRequest = onCerrar,
        containerColor = Color.White,
        title = cambiarContrasenaTitle,
        text = {
            Column {
                // This is non-null after a successful change and holds the number of other
                // sessions closed. For example, 0 shows just "Listo…", 1 uses the singular
                // sentence, and 3 gives "Se cerraron las sesiones de 3 celulares."
                val cerradas = viewModel.claveCambiada
                if (cerradas != null) {
                    Text("Listo: su contraseña cambió." + when (cerradas) {
                        0 -> ""
                        1 -> " Se cerró la sesión de otro celular."
                        else -> " Se cerraron las sesiones de $cerradas celulares."
                    }, color = verdeC, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                } else {
                    // The fields hold no local state. Each keystroke goes through `escribirClave`
                    // with its field key, and the view model's current value is shown.
                    CampoClavePf("Contraseña actual", viewModel.claveActual, errores[FormularioClave.Campo.ACTUAL]) {
                        viewModel.escribirClave(FormularioClave.Campo.ACTUAL, it)
                    }
                    CampoClavePf("Contraseña nueva", viewModel.claveNueva, errores[FormularioClave.Campo.NUEVA]) {
                        viewModel.escribirClave(FormularioClave.Campo.NUEVA, it)
                    }
                    CampoClavePf("Repita la nueva", viewModel.claveRepetida, errores[FormularioClave.Campo.REPETIDA]) {
                        viewModel.escribirClave(FormularioClave.Campo.REPETIDA, it)
                    }
                    // `GENERAL` carries errors not tied to one field and is shown under all three
                    // inputs.
                    errores[FormularioClave.Campo.GENERAL]?.let {
                        Text(it, Modifier.padding(top = 6.dp), color = Diseno.rojo, fontSize = 15.sp)
                    }
                }
            }
        },
        confirmButton = {
            if (viewModel.claveCambiada == null) {
                // The confirm button disappears after success, leaving only close. While the view
                // model is saving, it is disabled so the change cannot be sent twice.
                TextButton(viewModel::cambiarClave, enabled = !viewModel.guardandoClave) {
                    Text(if (viewModel.guardandoClave) "GUARDANDO\u2026" else "CAMBIAR", fontWeight = FontWeight.Black)
                }
            }
        },
        dismissButton = { TextButton(onCerrar, content = cerrarLabel) },
    )
}

/**
 * Password input used three times above. The text is masked and a password keyboard is requested.
 * A non-null `error` turns the outline red and shows beneath the field.
 */
@Composable
private fun CampoClavePf(rotulo: String, valor: String, error: String?, onCambio: (String) -> Unit) {
    OutlinedTextField(
        valor, onCambio, Modifier.fillMaxWidth().padding(top = 6.dp),
        label = { Text(rotulo) },
        isError = error != null,
        supportingText = error?.let { { Text(it, color = Diseno.rojo) } },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
