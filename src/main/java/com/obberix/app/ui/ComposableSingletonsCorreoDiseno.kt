/*
 * Renders the bank assistant's email-forwarding steps inside a Compose column, picking the screen
 * from the assistant's current step. CorreoC4c reads AsistenteBanco and MainViewModel state and
 * holds no state of its own except a remembered function reference. Its buttons call the view
 * model, and some also open a URL in another app. Private helpers supply the instruction texts and
 * small drawn mock-ups of the mail settings screens, which CapturaC4 frames. Gmail takes three
 * screens (open settings, forwarding permission, filter), while iCloud uses a single screen for a
 * forwarding rule.
 */
package com.obberix.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.AsistenteBanco
import com.obberix.app.logica.CorreoLogica
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.viewmodel.MainViewModel

/**
 * The row of Gmail settings tabs. It is a FlowRowScope extension so it can be passed as
 * CapturaC4's rotulos. Only the last tab, the one the user must tap, gets marcaC4 and extra
 * padding.
 */
@Composable
private fun FlowRowScope.EtiquetasCorreo() {
    TextoCapC4("General", bold = true)
    TextoCapC4("Etiquetas", GrisGoogle)
    TextoCapC4("Recibidos", GrisGoogle)
    TextoCapC4("Cuentas", GrisGoogle)
    TextoCapC4("Filtros", GrisGoogle)
    TextoCapC4(
        "Reenvío y correo POP/IMAP", bold = true,
        modifier = Modifier.marcaC4().padding(horizontal = 4.dp, vertical = 2.dp),
    )
}

/**
 * Shows the two accepted providers side by side. Each card has weight 1f, so the two split the row
 * width equally.
 */
@Composable
private fun ColumnScope.SeccionAsis() {
    Text(
        conNegritas("Funciona con **Gmail** e **iCloud**"),
        fontSize = 16.sp, lineHeight = 22.sp, color = TintaC4,
    )
    Row(
        Modifier.padding(top = 10.dp).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each Triple is split into name, domain and colour. The colour only tints the envelope
        // icon.
        listOf(
            Triple("Gmail", "@gmail.com", Color(0xFFEA4335)),
            Triple("iCloud", "@icloud.com", Color(0xFF3B82F6))
        ).forEach { (nombre, dominio, color) ->
            Row(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Diseno.fondo)
                    .padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.White),
                    contentAlignment = Alignment.Center,
                ) { Icon(IconosC.sobre, null, Modifier.size(22.dp), tint = color) }
                Column {
                    Text(nombre, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Diseno.navy)
                    Text(dominio, fontSize = 13.sp, color = grisC)
                }
            }
        }
    }
    Text(
        "Por ahora no funciona con Hotmail, Outlook, Yahoo ni correos de empresa.",
        fontSize = 14.sp, lineHeight = 20.sp, color = grisC,
        modifier = Modifier.padding(top = 8.dp),
    )
}

@Composable
private fun ColumnScope.PasoAbrirGmail() {
    TextoPasoC4("Toque [[Abrir Gmail]], aquí abajo. Se abre en otra pestaña.")
}

@Composable
private fun ColumnScope.PasoGeneralReenvio() {
    TextoPasoC4("Gmail se abre en **General**. Toque la pestaña [[Reenvío y correo POP/IMAP]].")
}

@Composable
private fun ColumnScope.PasoAnadirReenvio() {
    TextoPasoC4("Toque [[Añadir una dirección de reenvío]], pegue nuestra dirección y toque [[Siguiente]] y [[Continuar]].")
}

@Composable
private fun ColumnScope.PasoAceptar() {
    TextoPasoC4("Al final toque [[Aceptar]]. Esta pantalla se pone verde sola.")
}

/**
 * The capture helpers are declared on ColumnScope only so they can be called like the step texts.
 * They do not use the scope.
 */
@Composable
private fun ColumnScope.CapturaGmailAjustes() = DibujoGmailAjustesC4()

@Composable
private fun ColumnScope.PasoCrearFiltro() {
    TextoPasoC4("Toque [[Crear filtro]].")
}

@Composable
private fun ColumnScope.PasoCrearFiltroOtra() {
    TextoPasoC4("Toque [[Crear filtro]] otra vez. ¡Listo!")
}

@Composable
private fun ColumnScope.CapturaBuzones() = DibujoBuzonesC4()

@Composable
private fun ColumnScope.PasoAjustes() {
    TextoPasoC4("Toque [[Ajustes]].")
}

@Composable
private fun ColumnScope.CapturaCuenta() = DibujoCuentaC4()

@Composable
private fun ColumnScope.PasoReglas() {
    TextoPasoC4("Toque [[Reglas]] y luego [[+]].")
}

/**
 * Warning box with an orange background and border. The text colour is passed to TextoPasoC4 as
 * its second argument.
 */
@Composable
private fun ColumnScope.AvisoImportante() {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(NaranjaFondoC4)
            .border(1.5.dp, Color(0xFFF5A27F), RoundedCornerShape(12.dp))
            .padding(10.dp),
    ) {
        TextoPasoC4(
            "**Importante:** en **«Acción»**, cambie a [[se reenviará a]]. Viene en «se trasladará a la carpeta»: si no lo cambia, no nos llega nada.",
            Color(0xFF7C2D12),
        )
    }
}

// Dibujos de las pantallas del correo: un recuadro gris con sus rótulos y el que hay que tocar marcado.
@Composable
private fun CapturaC4(titulo: String, rotulos: @Composable FlowRowScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF1F3F4)).padding(10.dp),
    ) {
        TextoCapC4(titulo, bold = true)
        // rotulos becomes the FlowRow content, so labels that do not fit the width wrap to a new
        // line: 10dp apart across and 4dp between lines.
        FlowRow(
            Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = rotulos,
        )
    }
}

/**
 * Reuses EtiquetasCorreo under the title "Ajustes". DibujoCuentaC4 uses the same title with
 * different labels.
 */
@Composable
private fun DibujoGmailAjustesC4() = CapturaC4("Ajustes") { EtiquetasCorreo() }

@Composable
private fun DibujoBuzonesC4() = CapturaC4("Buzones") {
    TextoCapC4("Recibidos", GrisGoogle)
    TextoCapC4("Enviados", GrisGoogle)
    TextoCapC4("Ajustes", bold = true, modifier = Modifier.marcaC4().padding(horizontal = 4.dp, vertical = 2.dp))
}

@Composable
private fun DibujoCuentaC4() = CapturaC4("Ajustes") {
    TextoCapC4("Cuentas", GrisGoogle)
    TextoCapC4("Redacción", GrisGoogle)
    TextoCapC4("Reglas", bold = true, modifier = Modifier.marcaC4().padding(horizontal = 4.dp, vertical = 2.dp))
}

/**
 * Los pasos del asistente por correo (C4): escribir el correo donde llegan los avisos del banco y
 * hacer que Gmail o iCloud los reenvíen a ObbeRix.
 */
@Composable
internal fun ColumnScope.CorreoC4c(viewModel: MainViewModel, a: AsistenteBanco) {
    val context = LocalContext.current
    // Opens a URL with ACTION_VIEW and FLAG_ACTIVITY_NEW_TASK. runCatching swallows any failure to
    // start the activity, so the tap then does nothing. The trailing Unit makes the lambda return
    // Unit instead of a Result.
    val abrir = { url: String ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        Unit
    }
    // Address used for the Gmail links: the typed address, or when it is blank, the one on
    // a.solicitud, or an empty string when there is no solicitud.
    val correo = a.correo.ifBlank { a.solicitud?.correo.orEmpty() }
    // Null when the catalogue is not loaded. Texts then fall back to "su banco", and the filter
    // button does nothing.
    val banco = viewModel.catalogoBancos?.banco(a.banco ?: "")
    when (a.paso) {
        AsistenteBanco.CORREO -> {
            // remember keyed on the view model keeps the same function reference across
            // recompositions while the view model stays the same.
            val poner = remember(viewModel) { viewModel::ponerCorreoAsis }
            // The type comes from the address being typed (a.correo), not from the fallback correo
            // above.
            val tipo = CorreoLogica.tipo(a.correo)
            TituloAsis("¿A qué correo le llegan los avisos de ${banco?.nombre ?: "su banco"}?")
            SeccionAsis()
            // A server-side error stored under "correo" takes precedence. Otherwise only the OTRO
            // type produces the local message, and any other type shows no error.
            val error = viewModel.erroresBanco["correo"]
                ?: if (tipo == CorreoLogica.OTRO) "Ese correo todavía no sirve: use uno de Gmail o iCloud." else null
            OutlinedTextField(
                a.correo, { poner(it) }, Modifier.fillMaxWidth(), label = { Text("Su correo") }, isError = error != null,
                supportingText = error?.let { { Text(it, color = estadoDesconectado) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true,
            )
            // CONTINUAR is enabled only for a Gmail or iCloud address and not while saving. During
            // saving the label also changes to GUARDANDO….
            BotonGrande(
                if (viewModel.guardandoBanco) "GUARDANDO…" else "CONTINUAR",
                enabled = (tipo == CorreoLogica.GMAIL || tipo == CorreoLogica.ICLOUD) && !viewModel.guardandoBanco,
                onClick = viewModel::continuarCorreo,
            )
        }
        AsistenteBanco.GMAIL_MODO -> {
            TituloAsis("Gmail 1 de 3: abra sus ajustes")
            PasoAbrirGmail()
            // The view model is told first that Gmail was opened, then the link opens. SIGUIENTE
            // appears only once a.gmailAbierto is true.
            BotonGrande("ABRIR GMAIL") { viewModel.gmailAbiertoAsis(); abrir(CorreoLogica.enlaceGmail(correo)) }
            if (a.gmailAbierto) BotonGrande("SIGUIENTE") { viewModel.pasoBanco(AsistenteBanco.GMAIL_PERMISO) }
        }
        AsistenteBanco.GMAIL_PERMISO -> {
            TituloAsis("Gmail 2 de 3: permiso de reenvío")
            PasoGeneralReenvio()
            CapturaGmailAjustes()
            PasoAnadirReenvio()
            FilaId("Nuestra dirección", CorreoLogica.DESTINO)
            PasoAceptar()
            // A permisoEn value on the solicitud means the forwarding permission has arrived. The
            // screen switches to the green message when new state recomposes it.
            if (a.solicitud?.permisoEn != null) {
                Text("¡Listo! Gmail ya puede reenviar.", color = verdeC, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                BotonGrande("SIGUIENTE") { viewModel.pasoBanco(AsistenteBanco.GMAIL_FILTRO) }
            } else {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally), color = Diseno.azul)
                // The help hint needs a start time and more than MINUTOS_PERMISO minutes elapsed.
                // With a value of 5, the threshold is 300000 ms. The check runs only when this
                // screen recomposes, and nothing here schedules a recomposition.
                if (a.permisoDesde > 0 && System.currentTimeMillis() - a.permisoDesde > CorreoLogica.MINUTOS_PERMISO * 60_000L) {
                    TextoPasoC4("¿No se pone verde? Toque **Necesito ayuda**.")
                }
                BotonBlancoAsis("Abrir Gmail otra vez") { abrir(CorreoLogica.enlaceGmail(correo)) }
            }
        }
        AsistenteBanco.GMAIL_FILTRO -> {
            TituloAsis("Gmail 3 de 3: el filtro")
            TextoPasoC4("El filtro reenvía solo los correos de **${banco?.nombre ?: "su banco"}**.")
            // Builds the filter link from the address and the bank's filtro. If no bank was found,
            // nothing opens.
            BotonGrande("ABRIR EL FILTRO") { banco?.let { abrir(CorreoLogica.enlaceFiltro(correo, it.filtro)) } }
            PasoCrearFiltro()
            PasoCrearFiltroOtra()
            // The Gmail filter screen and the iCloud screen both end by calling yaCreeReenvio.
            BotonGrande("YA LO HICE", onClick = viewModel::yaCreeReenvio)
        }
        AsistenteBanco.ICLOUD -> {
            TituloAsis("iCloud: una regla de reenvío")
            // iCloud opens a fixed URL that does not depend on the address.
            BotonGrande("ABRIR ICLOUD MAIL") { abrir(CorreoLogica.ICLOUD_MAIL) }
            CapturaBuzones()
            PasoAjustes()
            CapturaCuenta()
            PasoReglas()
            AvisoImportante()
            FilaId("Reenviar a", CorreoLogica.DESTINO)
            BotonGrande("YA LO HICE", onClick = viewModel::yaCreeReenvio)
        }
        else -> BotonGrande("CERRAR", onClick = viewModel::cerrarAsistenteBanco)
    }
}
