/*
 * Shows the owner's list of sellers and every dialog that acts on them. VendedoresD asks the view
 * model for the list once on entry. It shows a loading box while the list is null, a notice when
 * it is empty, or one TarjetaVd per seller, whose buttons set one of three local holders; each
 * non-null holder opens its own dialog, and clearing it closes it. VentanaVd serves both the
 * new-access form, opened by a view-model flag, and the edit form, opened by a local holder. When
 * the view model holds a created key, VentanaLlaveVd lets the owner send or copy it.
 */
package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.Vendedor
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.util.WhatsApp
import com.obberix.app.viewmodel.MainViewModel

/** Por cuánto tiempo se da el acceso: clave para el servidor y texto. "igual" no lo cambia. */
private val TIEMPOS_VD = listOf("hoy" to "Solo hoy", "semana" to "Una semana", "mes" to "Un mes", "siempre" to "Sin límite")

/**
 * Los vendedores del dueño: darles acceso a sus negocios con una llave (que se les manda por
 * WhatsApp), cambiar sus datos, sus negocios o su tiempo, darles una llave nueva y quitarles el
 * acceso.
 */
@Composable
fun VendedoresD(viewModel: MainViewModel, onVolver: () -> Unit) {
    // Each holder is remembered without keys, so it survives recomposition; a non-null value is
    // the seller that the matching dialog is about.
    var editando by remember { mutableStateOf<Vendedor?>(null) }
    var quitar by remember { mutableStateOf<Vendedor?>(null) }
    var llaveNueva by remember { mutableStateOf<Vendedor?>(null) }
    // LaunchedEffect(Unit) runs once when the screen enters composition, not on each
    // recomposition, so the list is requested once per visit.
    LaunchedEffect(Unit) { viewModel.cargarVendedores() }
    // System back does the same as the header's back arrow.
    BackHandler(onBack = onVolver)

    Column(Modifier.fillMaxSize().background(Diseno.fondo)) {
        EncabezadoPantalla("Vendedores", IconosD.persona, onVolver)
        // weight(1f) gives this column all the height below the header, so only the list scrolls
        // and the header stays put.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TextoSmall("Sus vendedores entran con una llave y ven los pagos de los negocios que usted les dé, por el tiempo que escoja.")
            BotonPrincipal("Dar acceso a un vendedor", Modifier.padding(top = 4.dp), IconosD.mas, viewModel::abrirVentanaVendedor)
            // The list is read during composition, so a change in the view model redraws this
            // branch; null (not loaded yet) is kept apart from an empty list.
            val lista = viewModel.vendedores
            when {
                lista == null -> UiUtil.CargandoCuadro()
                lista.isEmpty() -> TextoSmall("Todavía no tiene vendedores.")
                else -> lista.forEach { v ->
                    TarjetaVd(v, { editando = v; viewModel.limpiarError() }, { llaveNueva = v }, { quitar = v })
                }
            }
        }
    }

    // The new-access form takes its open flag, error and saving state from the view model, and its
    // save passes the chosen business ids as a list.
    if (viewModel.ventanaVendedor) {
        VentanaVd(viewModel, null, viewModel.errorVendedor, viewModel.guardandoVendedor, viewModel::cerrarVentanaVendedor) { f ->
            viewModel.darAcceso(f.nombre, f.cel, f.tiempo, f.negs.toList(), f.cons)
        }
    }
    editando?.let { v ->
        var guardando by remember(v) { mutableStateOf(false) }
        // The edit form reuses VentanaVd but shows viewModel.error and a local saving flag that
        // the callback resets.
        VentanaVd(viewModel, v, viewModel.error, guardando, { editando = null }) { f ->
            guardando = true
            // The "igual" choice means keep the current time, so it is sent as null. Businesses
            // are sent only for a seller with an id, and as null otherwise, which matches the form
            // hiding the business list for such sellers.
            viewModel.modificarVendedor(v, f.nombre, f.cel, f.tiempo.takeIf { it != "igual" },
                f.negs.toList().takeIf { v.id != null }) { ok ->
                guardando = false
                // The window closes only on success; on failure it stays open with the error shown
                // inside it.
                if (ok) editando = null
            }
        }
    }
    // Confirming clears the holder before calling quitarAcceso, so the dialog closes at once,
    // without waiting for the server.
    quitar?.let { v ->
        AlertDialog(
            onDismissRequest = { quitar = null },
            containerColor = Color.White,
            title = { Text("¿Quitarle el acceso a ${v.nombre}?") },
            text = removeAccessWarningText(),
            confirmButton = { TextButton({ quitar = null; viewModel.quitarAcceso(v) }, content = confirmRemoveLabel()) },
            dismissButton = { TextButton({ quitar = null }) { Text("Cancelar") } },
        )
    }
    // Same pattern as removal: the dialog closes first, then the view model is asked for a new
    // key.
    llaveNueva?.let { v ->
        AlertDialog(
            onDismissRequest = { llaveNueva = null },
            containerColor = Color.White,
            title = { Text("¿Darle una llave nueva a ${v.nombre}?") },
            text = textoAvisoLlaveNueva(),
            confirmButton = { TextButton({ llaveNueva = null; viewModel.llaveNueva(v) }, content = confirmNewKeyLabel()) },
            dismissButton = { TextButton({ llaveNueva = null }) { Text("Cancelar") } },
        )
    }
    // Whenever the view model holds a created key, its window shows over this screen; closing it
    // goes through the view model, not local state.
    viewModel.codigoVendedor?.let { VentanaLlaveVd(it, viewModel::cerrarCodigoVendedor) }
}

/** Un vendedor: sus datos, hasta cuándo y sus botones. */
@Composable
private fun TarjetaVd(v: Vendedor, onModificar: () -> Unit, onLlaveNueva: () -> Unit, onQuitar: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(14.dp)) {
        Text(v.nombre, color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black)
        // The phone line and the business-names line appear only when their values are non-null.
        v.telefono?.let { Text(Formato.telefono(it), color = grisC, fontSize = 15.sp) }
        v.nombresNegocios()?.let { Text(it, color = Diseno.texto, fontSize = 15.sp) }
        // When Formato.hasta gives null the line starts empty, as in " · 3 celulares"; celulares
        // == 1 picks the singular "1 celular".
        Text(
            (Formato.hasta(v.accesoHasta) ?: "") + " · " +
                (if (v.celulares == 1) "1 celular" else "${v.celulares} celulares"),
            color = GrisCe, fontSize = 14.sp,
        )
        FlowRow(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pastilla("Modificar", Diseno.azul, onModificar)
            Pastilla("Quitar", Diseno.rojo, onQuitar)
        }
        // The new-key action is a separate text button below the pills and opens its confirmation
        // dialog.
        TextButton(onLlaveNueva, content = lostKeyLabel())
    }
}

/**
 * El formulario del vendedor: nombre, celular, negocios, tiempo y su autorización. Sin [v] da un
 * acceso nuevo; con [v] lo modifica (y el tiempo puede quedar "como está").
 */
@Composable
private fun VentanaVd(
    viewModel: MainViewModel,
    v: Vendedor?,
    error: String?,
    guardando: Boolean,
    onCerrar: () -> Unit,
    onGuardar: (FormVd) -> Unit,
) {
    // The state is keyed on the seller, so opening the form for another seller starts over from
    // that seller's data. A new access preselects the business only when the owner has exactly one
    // (singleOrNull); otherwise none is selected. An edit starts from the seller's own values with
    // the "igual" time.
    var f by remember(v) {
        mutableStateOf(
            if (v == null) FormVd(negs = viewModel.puntos.singleOrNull()?.let { setOf(it.id) } ?: emptySet())
            else FormVd(v.nombre, v.telefono ?: "", true, v.negocios.map { it.first }.toSet(), "igual")
        )
    }
    // Only an edit prepends "igual", so a new access must pick one of the four real times.
    val tiempos = if (v == null) TIEMPOS_VD else listOf("igual" to "Como está") + TIEMPOS_VD
    VentanaFormulario(if (v == null) "Dar acceso" else "Modificar a ${v.nombre}", onCerrar, botones = {
        BotonVentana("Cancelar", Modifier.weight(1f), onClick = onCerrar)
        BotonVentana(if (guardando) "Guardando\u2026" else "Guardar", Modifier.weight(1f), relleno = true, enabled = !guardando) {
            // Hands the current form value to the caller; VentanaVd itself checks nothing before
            // calling it.
            onGuardar(f)
        }
    }) {
        Campo("Nombre del vendedor", f.nombre, { f = f.copy(nombre = it) })
        // Keeps only digits, at most 10 of them: a pasted "+57 310 123 4567" has the digits
        // 573101234567 and becomes "5731012345".
        Campo("Celular", f.cel, { t -> f = f.copy(cel = t.filter { it.isDigit() }.take(10)) }, KeyboardType.Phone)
        // Un acceso por código (sin id) no cambia de negocios.
        if (v == null || v.id != null) {
            Text("Negocios que ve", Modifier.padding(top = 10.dp), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Each business row toggles as a whole. The Checkbox gets a null onCheckedChange, so a
            // tap is handled once, by the row's toggleable.
            viewModel.puntos.forEach { p ->
                val marcado = p.id in f.negs
                Row(
                    Modifier.fillMaxWidth().toggleable(marcado, role = Role.Checkbox) {
                        // Adding to or removing from the set means a business id can appear only
                        // once.
                        f = f.copy(negs = if (it) f.negs + p.id else f.negs - p.id)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(marcado, null)
                    Text(p.nombre, color = Diseno.texto, fontSize = 16.sp)
                }
            }
        }
        Text("Por cuánto tiempo", Modifier.padding(top = 10.dp), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            tiempos.forEach { (k, texto) ->
                FilterChip(f.tiempo == k, { f = f.copy(tiempo = k) }, { Text(texto) })
            }
        }
        // The consent checkbox appears only for a new access; an edit keeps the value the form
        // started with.
        if (v == null) {
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp).toggleable(f.cons, role = Role.Checkbox) { f = f.copy(cons = it) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(f.cons, null)
                Text("El vendedor me autorizó a dar su nombre y su celular a ObbeRix.", color = Diseno.texto, fontSize = 15.sp)
            }
        }
        // The error is drawn inside the form, so the dialog stays up with the message under the
        // fields.
        error?.let { Text(it, Modifier.padding(top = 8.dp), color = Diseno.rojo, fontSize = 15.sp) }
    }
}

/** La llave recién creada del vendedor, para mandársela por WhatsApp o copiarla. */
@Composable
private fun VentanaLlaveVd(v: Vendedor, onCerrar: () -> Unit) {
    val context = LocalContext.current
    // The message is built from the seller's name, businesses, key and end date, and both the
    // WhatsApp button and the copy button use that same text.
    val mensaje = WhatsApp.mensajeVendedor(v.nombre, v.nombresNegocios(), v.codigo, v.accesoHasta)
    VentanaFormulario("La llave de ${v.nombre}", onCerrar, botones = {
        BotonVentana("Listo", Modifier.weight(1f), relleno = true, onClick = onCerrar)
    }) {
        Text(v.codigo, color = Diseno.navy, fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
        // Uses the same empty-string fallback as the card when Formato.hasta gives null.
        TextoSmall((Formato.hasta(v.accesoHasta) ?: "") + ". Sirve una sola vez, en un celular.")
        BotonPrincipal("Enviar por WhatsApp", Modifier.padding(top = 12.dp), IconosD.whatsapp) {
            WhatsApp.enviar(context, v.telefono, mensaje)
        }
        BotonOutline("Copiar el mensaje") { copiar(context, mensaje) }
    }
}
