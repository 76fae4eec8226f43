/*
 * Builds the Compose settings screen from the state held in MainViewModel and sends each choice
 * back as a call on that model or on the Acciones callbacks. PantallaAjustes lays out the sections
 * in a scrolling column and keeps its own flags for the logout, policy and test-payment dialogs,
 * which it draws after the column when they are on. SeccionAviso, SeccionAyudaDistancia and
 * SeccionActualizaciones read the model's properties on every recomposition and call its change
 * methods. DialogoSimularPagos closes itself and then starts PagoService with a test-payments
 * intent, but only while that service reports it is running.
 */
package com.obberix.app.ui

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.BuildConfig
import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.config.ModoAviso
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.service.PagoService
import com.obberix.app.ui.theme.estadoConectado
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixCelesteSuave
import com.obberix.app.ui.theme.obberixNaranjaTexto
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.util.Formato
import com.obberix.app.util.Miui
import com.obberix.app.viewmodel.MainViewModel

/**
 * Whether onPerfil is null decides which of two sections appears: with a callback the screen shows
 * the profile section, and without one it shows the data-policy section instead, so exactly one of
 * them is present.
 */
@Composable
fun PantallaAjustes(
    viewModel: MainViewModel,
    acciones: Acciones,
    /** Abre el perfil y el plan; `null` oculta esa sección. */
    onPerfil: (() -> Unit)?,
) {
    // These three flags use rememberSaveable so an open dialog stays open after the activity is
    // recreated, for example on rotation.
    var confirmarCerrarSesion by rememberSaveable { mutableStateOf(false) }
    var leyendoPolitica by rememberSaveable { mutableStateOf(false) }
    // The tap counter uses plain remember and has no time limit, so any five taps count; it
    // returns to zero only when it reaches five or when this screen leaves composition.
    var toques by remember { mutableIntStateOf(0) }
    var simulando by rememberSaveable { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        // The positional argument after titulo, subtitulo and foto is true exactly when a profile
        // callback exists.
        Encabezado(
            titulo = "Ajustes",
            subtitulo = viewModel.nombrePunto,
            foto = viewModel.fotoCuenta,
            onPerfil != null,
            onPerfil = onPerfil,
            descPerfil = "Foto de su cuenta. Toque para ver su perfil y sus negocios",
        )

        // weight(1f) lets this column take the height left under the header, so only the settings
        // scroll and the header stays in place.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp)
        ) {
            SeccionAviso(viewModel)
            SeccionAyudaDistancia(viewModel)

            Seccion("Este celular") {
                // Three labels are possible: an owner with a point name gets "Administrador de X",
                // an owner with no point uses the account name or "su cuenta", and anyone else is
                // shown as a seller of the point name or "su negocio".
                val quien = if (viewModel.esDueno)
                    viewModel.nombrePunto?.let { "Administrador de $it" }
                        ?: "Administrador: ${viewModel.cuenta?.nombre ?: "su cuenta"} (todavía sin puntos)"
                else "Vendedor de ${viewModel.nombrePunto ?: "su negocio"}"
                Chequeo(true, quien)
                if (!viewModel.esDueno) {
                    // If Formato.hasta gives null, orEmpty turns it into an empty string and the
                    // line reads "Su acceso: " with nothing after it. Otherwise the first
                    // character is lowercased so the phrase can continue the sentence after the
                    // colon.
                    val hasta = Formato.hasta(viewModel.venceEn).orEmpty()
                    val frase = hasta.replaceFirstChar { it.lowercase() }
                    // The first argument is null for the access line, while the other checks pass
                    // true or a live boolean.
                    Chequeo(null, "Su acceso: $frase")
                }
            }

            Seccion("Para que Android no apague la app") {
                Chequeo(
                    viewModel.bateriaSinRestriccion, "Batería sin restricciones",
                    boton = "Activar", onClick = acciones.activarBateria
                )
                Chequeo(
                    viewModel.permisoOverlayConcedido, "Mostrar el pago encima de otras apps",
                    boton = "Activar", onClick = acciones.activarPopup
                )
                Chequeo(
                    viewModel.permisoNotificaciones, "Notificaciones",
                    boton = "Activar", onClick = acciones.pedirNotificaciones
                )
                // The auto-start check appears only when Miui.esXiaomi is true, and its text
                // follows the three states of inicioAutomatico, where null means the state is
                // unknown.
                if (Miui.esXiaomi) {
                    val auto = when (viewModel.inicioAutomatico) {
                        true -> "Inicio automático encendido"
                        false -> "Inicio automático apagado: enciéndalo para ObbeRix"
                        null -> "Inicio automático: revise que esté encendido para ObbeRix"
                    }
                    Chequeo(
                        viewModel.inicioAutomatico, auto,
                        boton = "Abrir", onClick = acciones.abrirInicioAutomatico
                    )
                }
            }

            if (onPerfil != null) {
                Seccion("Mi perfil y mi plan") {
                    Text(
                        "Sus datos, sus negocios, su plan y cómo pagar, recomendar " +
                                "ObbeRix, la contraseña y los documentos.",
                        color = grisTexto, fontSize = 15.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    BotonGrande("ABRIR MI PERFIL", color = obberixNavy, onClick = onPerfil)
                }
            }

            SeccionActualizaciones(viewModel, acciones)

            // Sin perfil, la política de datos se lee desde aquí.
            if (onPerfil == null) {
                Seccion("Sus datos") {
                    BotonSecundario(
                        "Leer la política de tratamiento de datos"
                    ) {
                        // The flag is set before the load starts, so the dialog opens at once and
                        // shows "Cargando…" until the policy text arrives.
                        leyendoPolitica = true
                        viewModel.cargarPolitica(true)
                    }
                }
            }

            Spacer(Modifier.height(20.dp))
            BotonSecundario("Cerrar sesión") { confirmarCerrarSesion = true }

            Spacer(Modifier.height(16.dp))
            // The version text is clickable only in debug builds. In release builds it gets an
            // empty Modifier, so the test-payment dialog cannot be reached from here.
            Text(
                "Versión ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
                // Cinco toques seguidos abren los pagos de prueba.
                modifier = if (BuildConfig.DEBUG) Modifier.clickable {
                    // On the fifth tap the counter goes back to 0 and the dialog opens; a sixth
                    // tap starts a new count of five.
                    toques++
                    if (toques >= 5) {
                        toques = 0
                        simulando = true
                    }
                } else Modifier,
                color = grisTexto, fontSize = 13.sp,
            )
        }
    }

    // The dialogs come after the Column inside the same composable, so each one is shown only
    // while its flag is true and closes when its callback sets the flag to false.
    if (simulando) {
        DialogoSimularPagos(viewModel, onCerrar = { simulando = false })
    }

    if (confirmarCerrarSesion) {
        AlertDialog(
            onDismissRequest = { confirmarCerrarSesion = false },
            containerColor = Color.White,
            confirmButton = {
                TextButton(onClick = { viewModel.cerrarSesion(); confirmarCerrarSesion = false }) {
                    Text("CERRAR SESIÓN", color = estadoDesconectado, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmarCerrarSesion = false }) { Text("CANCELAR", fontSize = 16.sp) }
            },
            title = { Text("¿Cerrar sesión?") },
            text = {
                Text(
                    if (viewModel.esDueno)
                        "Este celular deja de anunciar los pagos. Para volver a entrar " +
                                "necesita su cédula y su contraseña."
                    else
                        "Este celular deja de ver los pagos. Para volver a entrar " +
                                "necesita la llave que le dio el dueño."
                )
            },
        )
    }

    if (leyendoPolitica) {
        AlertDialog(
            onDismissRequest = { leyendoPolitica = false },
            containerColor = Color.White,
            confirmButton = { TextButton(onClick = { leyendoPolitica = false }) { Text("CERRAR", fontSize = 16.sp) } },
            dismissButton = {
                if (viewModel.errorPolitica) TextButton(onClick = { viewModel.cargarPolitica(true) }) { Text("REINTENTAR", fontSize = 16.sp) }
            },
            title = { Text("Política de tratamiento de datos") },
            text = {
                Text(
                    viewModel.politica?.texto
                        ?: if (viewModel.errorPolitica)
                            "No se pudo cargar la política. Revise la conexión e intente de nuevo."
                        else "Cargando…",
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            },
        )
    }
}

@Composable
private fun SeccionAviso(model: MainViewModel) {
    // Each ModoAviso option is paired with its title and description, and each becomes one row
    // that acts as a radio button.
    Seccion("Aviso de los pagos en este celular") {
        listOf(
            ModoAviso.VOZ to ("Con voz" to "Suenan las monedas y la voz dice el valor y quién pagó."),
            ModoAviso.MONEDAS to ("Solo las monedas" to "Suena el sonido de monedas, sin voz."),
            ModoAviso.SILENCIO to ("En silencio" to "No suena nada: el pago solo aparece en la pantalla."),
        ).forEach { (modo, textos) ->
            val (titulo, desc) = textos
            // Only the entry equal to model.modoAviso is marked, and tapping a row calls
            // cambiarModoAviso with that row's mode.
            val elegido = model.modoAviso == modo
            Row(
                Modifier.fillMaxWidth()
                    .padding(vertical = 3.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (elegido) obberixCelesteSuave else Color.Transparent)
                    .selectable(elegido, onClick = { model.cambiarModoAviso(modo) }, role = Role.RadioButton)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // null: el [selectable] de la fila ya trae el rol y el click.
                RadioButton(
                    selected = elegido,
                    onClick = null,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = obberixNavy, unselectedColor = grisTexto,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(titulo, color = obberixNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(desc, color = grisTexto, fontSize = 14.sp)
                }
            }
        }
        // For MONEDAS or SILENCIO the screen shows a note that the change affects only this phone.
        // The speed selector is drawn only for VOZ, so the speed cannot be changed while voice is
        // off.
        if (model.modoAviso != ModoAviso.VOZ) {
            Text(
                "La voz está apagada solo en este celular. Los demás celulares del negocio siguen igual.",
                color = obberixNaranjaTexto, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 6.dp),
            )
        } else {
            // La velocidad solo se muestra cuando hay voz.
            Text(
                "Velocidad de la voz", color = obberixNavy, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 10.dp),
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each VelocidadVoz entry gets an equal weight, so the row splits its width
                // evenly. The chosen entry swaps its background and text colors.
                VelocidadVoz.entries.forEach { velocidad ->
                    val elegida = model.velocidadVoz == velocidad
                    Text(
                        velocidad.texto,
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (elegida) obberixNavy else obberixCelesteSuave)
                            .selectable(
                                selected = elegida,
                                onClick = { model.cambiarVelocidadVoz(velocidad) },
                                role = Role.RadioButton,
                            )
                            .padding(vertical = 12.dp),
                        color = if (elegida) Color.White else obberixNavy,
                        fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Interruptor que deja al soporte ajustar este celular a distancia.
 */
@Composable
private fun SeccionAyudaDistancia(model: MainViewModel) {
    Seccion("Ayuda a distancia") {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Permitir que ObbeRix ajuste este celular",
                    color = obberixNavy, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    "Para ayudarle sin ir a su negocio: hacer sonar un aviso de " +
                        "prueba, subir o bajar el volumen de los avisos, cambiar la voz " +
                        "y pedir que actualice la app. Cada cambio le sale en la pantalla.",
                    color = grisTexto, fontSize = 14.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The method reference passes the switch's new checked value straight to
            // cambiarControlRemoto, and the switch shows whatever controlRemoto holds afterward.
            Switch(
                checked = model.controlRemoto,
                onCheckedChange = model::cambiarControlRemoto,
                colors = SwitchDefaults.colors(checkedTrackColor = obberixNavy),
            )
        }
    }
}

@Composable
private fun SeccionActualizaciones(model: MainViewModel, acciones: Acciones) {
    Seccion("Actualizaciones") {
        Dato("Versión instalada", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        // When the app does not update itself, return@Seccion leaves the section lambda early, so
        // the version line and that note are all that appears.
        if (!Actualizador.seActualizaSola) {
            Text("Esta app la actualiza ObbeRix.", color = grisTexto, fontSize = 15.sp)
            return@Seccion
        }
        // Both values are read once into locals, so every check below in this pass uses the same
        // snapshot.
        val nueva = model.versionNueva
        val descarga = model.progresoDescarga
        if (nueva != null) {
            // A version whose fase is "prueba" gets a test-group suffix next to its name.
            Dato("Disponible", nueva.versionName + if (nueva.fase == "prueba") " (grupo de prueba)" else "")
            if (nueva.notas.isNotBlank()) {
                Text("Qué cambia: ${nueva.notas}", color = textoFuerte, fontSize = 15.sp, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // While a download fraction is present, the progress bar and a Cancel button are shown.
        // The percentage truncates, for example 0.456 becomes 45%.
        if (descarga != null) {
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { descarga },
                modifier = Modifier.fillMaxWidth(),
                color = obberixNavy,
            )
            // A polite live region lets screen readers announce progress changes without cutting
            // off other speech.
            Text(
                "Descargando… ${(descarga * 100).toInt()}%",
                color = obberixNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )
            BotonSecundario("Cancelar descarga") { model.cancelarActualizacion() }
        }
        // Mensaje del proceso de actualización, con la opción de reintentar.
        model.mensajeActualizacion?.let { mensaje ->
            Text(
                mensaje,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = obberixAzulOscuro,
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = { model.buscarActualizacion(manual = true) }) {
                Text("REINTENTAR", color = obberixNavy, fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
        }
        // The install button appears only when a new version is known and no download is running.
        // Its label changes to the retry wording after any update message has been set.
        if (nueva != null && descarga == null) {
            Spacer(Modifier.height(8.dp))
            BotonGrande(
                if (model.mensajeActualizacion != null) "REINTENTAR INSTALACIÓN"
                else "DESCARGAR E INSTALAR",
                color = obberixNavy,
                onClick = acciones.actualizar,
            )
        }
        Spacer(Modifier.height(6.dp))
        // The label only follows buscandoVersion, and a tap while a search is running still calls
        // buscarActualizacion.
        BotonSecundario(if (model.buscandoVersion) "Buscando…" else "Buscar actualizaciones") {
            model.buscarActualizacion(manual = true)
        }
        model.resultadoBusqueda?.let {
            Text(
                it,
                color = if (it.startsWith("Tiene")) estadoConectado else estadoDesconectado,
                fontSize = 15.sp,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        Text(
            "Android le pedirá confirmar la instalación. La app se actualiza encima: " +
                "conserva su sesión, su configuración y los pagos pendientes.",
            color = grisTexto, fontSize = 14.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/**
 * Diálogo para lanzar pagos de prueba en este celular.
 */
@Composable
fun DialogoSimularPagos(viewModel: MainViewModel, onCerrar: () -> Unit) {
    // The context is read during composition so the local lanzar function can use it later from
    // click handlers.
    val context = LocalContext.current
    // Si el servicio de los avisos no está en marcha, solo se avisa.
    fun lanzar(cantidad: Int) {
        // The dialog is closed before anything else, so it closes both when the service is stopped
        // and when the payments are launched.
        onCerrar()
        // If PagoService.enMarcha is false, only a long toast appears and no intent is sent.
        if (!PagoService.enMarcha) {
            Toast.makeText(
                context, "Los avisos no están activos en este celular.", Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Businesses come from the owner's points. If there are none, the seller's businesses are
        // used. For example, points [(7, "Tienda")] give ids [7] and names ["Tienda"] after unzip.
        val fuentes = viewModel.puntos.map { it.id to it.nombre }
        val (ids, nombres) =
            (if (fuentes.isEmpty()) viewModel.negociosVendedor else fuentes)
                .map { it.first to it.second }.unzip()
        // The intent carries the count and two parallel arrays, where index i of the ids matches
        // index i of the names.
        context.startService(
            Intent(context, PagoService::class.java)
                .setAction("com.obberix.app.SIMULAR_PAGOS")
                .putExtra("cantidad", cantidad)
                .putExtra("negocios_id", ids.toLongArray())
                .putExtra("negocios_nombre", nombres.toTypedArray()),
        )
        // The toast uses singular wording for one payment and puts the count into the plural
        // wording.
        Toast.makeText(
            context,
            if (cantidad == 1) "El pago de prueba llega en 8 segundos."
            else "Los $cantidad pagos de prueba llegan en 8 segundos.",
            Toast.LENGTH_LONG,
        ).show()
    }

    // Both the confirm button and a dismiss outside the dialog call onCerrar, so closing goes
    // through the caller's flag.
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = { TextButton(onClick = onCerrar) { Text("CERRAR", fontSize = 16.sp) } },
        title = { Text("Pagos de prueba") },
        text = {
            Column {
                Text(
                    "Solo para probar el aviso de pago en este celular. Son pagos de " +
                        "mentira: no llegan al servidor, no se guardan y no los ven " +
                        "otros celulares.\n\n" +
                        "Llegan 8 segundos después de tocar el botón: mientras tanto " +
                        "puede salir a WhatsApp o bloquear el celular.",
                    fontSize = 16.sp,
                )
                Spacer(Modifier.height(16.dp))
                // Each button calls lanzar with the count printed on it, 1 or 3.
                BotonVentana(
                    "1 PAGO", onClick = { lanzar(1) }, modifier = Modifier.fillMaxWidth(),
                    relleno = true,
                )
                Spacer(Modifier.height(8.dp))
                BotonVentana(
                    "3 PAGOS SEGUIDOS", onClick = { lanzar(3) }, modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
