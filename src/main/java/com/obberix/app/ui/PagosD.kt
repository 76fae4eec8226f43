/*
 * Draws the payments list for the tab held by the view model, with a search field and an export
 * dialog on top. Every list, total and loading flag comes from MainViewModel: the tab picks which
 * list and flag feed the LazyColumn, and chip taps go back through elegirPestana and elegirPunto.
 * Only an owner (esDueno) sees the tab row, the business chips and the export action. The local
 * exportar flag is the only state kept here. It is opened by the header action and cleared when
 * the dialog is dismissed. MoverD, ChipD and FilaPagoD are the row pieces the list reuses.
 */
package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.Pago
import com.obberix.app.ui.ComposableSingletonsPantallasPunto as PiezasPunto
import com.obberix.app.ui.PagosDisenoComposableSingletons as PiezasPg
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.ui.theme.textoSobreOscuro
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.app.viewmodel.Pestana

/**
 * Pantalla «Pagos»: los de hoy y, para el dueño, los de un día, un mes o un rango, con la búsqueda,
 * el filtro por negocio y el archivo para exportar. Tocar un pago lo abre con su observación.
 */
@Composable
fun PagosD(viewModel: MainViewModel, onVolver: () -> Unit) {
    // Saveable, so an open export dialog survives rotation. It is set true by the header action
    // and set back to false only by the dialog's dismiss callback at the end.
    var exportar by rememberSaveable { mutableStateOf(false) }
    val pestana = viewModel.pestana
    // System back always leaves through onVolver rather than stepping back inside the screen.
    BackHandler(onBack = onVolver)
    Column(Modifier.fillMaxSize().background(Diseno.fondo)) {
        EncabezadoPantalla("Pagos", IconosD.pagos, onVolver, abajoTitulo = {
            OutlinedTextField(
                viewModel.busqueda, viewModel::buscar, Modifier.fillMaxWidth(),
                placeholder = PiezasPunto.textoBuscarPago, singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                ),
            )
            Row(Modifier.padding(vertical = 6.dp)) { PiezasPunto.textoToqueUnPago() }
        }) {
            // Export needs both an owner and a tab other than HOY; on HOY the header slot stays
            // empty.
            if (viewModel.esDueno && pestana != Pestana.HOY) {
                Text(
                    "Exportar", Modifier.clip(RoundedCornerShape(50)).clickable(role = Role.Button) { exportar = true }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = textoSobreOscuro, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold,
                )
            }
        }
        // The seller sees only today; the owner moves between the four tabs.
        if (viewModel.esDueno) {
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The pairs fix both the order and the labels of the chips; equal weights split
                // the row into four equal widths.
                listOf(Pestana.HOY to "Hoy", Pestana.DIA to "Día", Pestana.MES to "Mes", Pestana.RANGO to "Rango").forEach { (p, titulo) ->
                    ChipD(titulo, p == pestana, Modifier.weight(1f)) { viewModel.elegirPestana(p) }
                }
            }
            // Business filter: only with more than one business.
            if (viewModel.puntos.size > 1) {
                FlowRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChipD("Todos", viewModel.filtroPunto == null) { viewModel.elegirPunto(null) }
                    viewModel.puntos.forEach { p -> ChipD(p.nombre, viewModel.filtroPunto == p.id) { viewModel.elegirPunto(p.id) } }
                }
            }
        }
        // Picks the list and its loading flag as a Pair. HOY filters pagosHoy here by business (a
        // null filter keeps every payment, otherwise puntoId must match) and then passes the
        // result through viewModel.filtrar. DIA and RANGO take lists the view model already
        // prepared. MES yields an empty list because the month view shows per-day totals instead
        // of payments.
        val (lista, cargando) = when (pestana) {
            Pestana.HOY -> viewModel.filtrar(viewModel.pagosHoy.filter { p -> viewModel.filtroPunto.let { it == null || it == p.puntoId } }) to
                viewModel.cargandoHoy
            Pestana.DIA -> viewModel.diaVisibles to viewModel.cargandoDia
            Pestana.MES -> emptyList<Pago>() to viewModel.cargandoMes
            Pestana.RANGO -> viewModel.rangoVisibles to viewModel.cargandoRango
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // When set, the suspension notice is always the first item, before any tab content.
            if (viewModel.suspendido) item(content = PiezasPunto.itemAvisoSuspendido)
            when (pestana) {
                Pestana.DIA -> item {
                    // The next arrow is live only while the shown day is before today, so the user
                    // cannot step into the future. On today's date, dia < hoy() is false and the
                    // arrow is disabled.
                    MoverD(Formato.fechaCompleta(viewModel.dia.toString()), viewModel.dia < MainViewModel.hoy(),
                        { viewModel.moverDia(-1) }, { viewModel.moverDia(1) })
                }
                Pestana.MES -> {
                    item {
                        // The same rule by month, compared against the current YearMonth in
                        // MainViewModel.ZONA, so the limit follows that zone and not the device's.
                        MoverD(Formato.mesAnio(viewModel.mes), viewModel.mes < java.time.YearMonth.now(MainViewModel.ZONA),
                            { viewModel.moverMes(-1) }, { viewModel.moverMes(1) })
                    }
                    // Each day of the month opens that day.
                    items(viewModel.diasMes, key = { it.clave }) { d ->
                        Row(
                            Modifier.fillMaxWidth().clickable { viewModel.abrirDia(d.clave) }.padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Each row shows the short date on the left and "count · $ total" on
                            // the right; for example, 3 payments show as "3 · $ " followed by
                            // Formato.pesos of their total.
                            Text(Formato.diaCorto(d.clave), Modifier.weight(1f), color = Diseno.texto, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Text("${d.cantidad} · $ ${Formato.pesos(d.total)}", color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        }
                    }
                    // The month total is summed here from diasMes, so it always equals the sum of
                    // the rows above it.
                    item {
                        Text("Total del mes: $ ${Formato.pesos(viewModel.diasMes.sumOf { it.total })}",
                            Modifier.fillMaxWidth().padding(16.dp), color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    }
                }
                Pestana.RANGO -> {
                    // RANGO puts the range picker first and, when errorRango is non-null, its
                    // message right after it.
                    item { Column(Modifier.padding(12.dp)) { SelectorRango(viewModel) } }
                    viewModel.errorRango?.let { e -> item { Text(e, Modifier.padding(16.dp), color = Sx.rojoTexto, fontSize = 15.sp) } }
                }
                Pestana.HOY -> {}
            }
            // MES skips the count line, the payments and the separator; only the trailing spacer
            // is shared by every tab.
            if (pestana != Pestana.MES) {
                item {
                    // Singular only for exactly one: 1 gives "1 pago", while 0 or 2 give "0 pagos"
                    // or "2 pagos". The amount is the sum of valor over the same list.
                    Text(
                        "${lista.size} ${if (lista.size == 1) "pago" else "pagos"} · $ ${Formato.pesos(lista.sumOf { it.valor })}",
                        Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black,
                    )
                }
                // The loading row appears only while nothing is listed yet, so a reload over
                // existing rows keeps showing them.
                if (cargando && lista.isEmpty()) item(content = PiezasPg.itemCargando)
                // Keys are payment ids, and Compose rejects duplicate keys in one LazyColumn, so
                // lista must not hold the same id twice. The NUEVO mark comes from membership in
                // viewModel.nuevos; the flash is always passed as false from this screen.
                items(lista, key = { it.id }) { p ->
                    FilaPagoD(p, p.id in viewModel.nuevos, false) { viewModel.abrirPago(p) }
                }
                item(content = PiezasPg.itemSeparador)
            }
            item(content = PiezasPg.itemEspacioFinal)
        }
    }
    // Dismissing first tells the view model through cerrarExportacion, then clears the local flag
    // that hides the dialog.
    if (exportar) DialogoExportar(viewModel) { viewModel.cerrarExportacion(); exportar = false }
}

/** Fila para pasar al día o al mes anterior y al siguiente; [haySiguiente] apaga la flecha del futuro. */
@Composable
internal fun MoverD(titulo: String, haySiguiente: Boolean, onAnterior: () -> Unit, onSiguiente: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(IconosC.chevIzq, "Anterior", Modifier.size(48.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onAnterior).padding(12.dp), tint = Diseno.navy)
        Text(titulo, Modifier.weight(1f), color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
        // clickable(enabled = haySiguiente) keeps the arrow drawn but untappable, and the tint
        // switches to bordeCampo to show that.
        Icon(IconosC.chevDer, "Siguiente", Modifier.size(48.dp).clip(CircleShape).clickable(haySiguiente, role = Role.Button, onClick = onSiguiente).padding(12.dp),
            tint = if (haySiguiente) Diseno.navy else Diseno.bordeCampo)
    }
}

/** Pastilla que se escoge entre varias. */
@Composable
internal fun ChipD(texto: String, activo: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Selected chips invert their colors: navy fill with white text, otherwise white fill with
    // navy text. The caller's modifier comes first, so a weight given by a Row sizes the whole
    // pill.
    Text(
        texto,
        modifier.clip(RoundedCornerShape(50)).background(if (activo) Diseno.navy else Color.White)
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        color = if (activo) Color.White else Diseno.navy, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
    )
}

/**
 * Un pago en la lista: banco, quién pagó, hora, negocio, la observación y el valor. [nuevo] lo
 * marca como aún no abierto; [destello] lo ilumina cuando acaba de llegar.
 */
@Composable
internal fun FilaPagoD(pago: Pago, nuevo: Boolean, destello: Boolean, onClick: () -> Unit) {
    // animateColorAsState fades between white and verdeFondo whenever destello flips, instead of
    // jumping.
    val fondo by animateColorAsState(if (destello) Sx.verdeFondo else Color.White, label = "destello")
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(16.dp)).background(fondo)
            .clickable(onClick = onClick).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LogoBanco(pago.banco)
        Column(Modifier.weight(1f)) {
            // A payer name that is blank after Formato.nombrePropio falls back to "Pago recibido".
            Text(Formato.nombrePropio(pago.pagador).ifBlank { "Pago recibido" }, color = Diseno.texto, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Null and blank parts are dropped before joining, so a payment without a business
            // name shows only the time, with no dangling " · ".
            Text(listOfNotNull(Formato.hora12(pago.hora), pago.puntoNombre).filter { it.isNotBlank() }.joinToString(" · "), color = Diseno.textoSuave, fontSize = 14.sp)
            // The italic note line appears only when pago.nota is non-null.
            pago.nota?.let { Text(it.texto, color = Diseno.azul, fontSize = 14.sp, fontStyle = FontStyle.Italic) }
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("$ ${Formato.pesos(pago.valor)}", color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black)
            // NUEVO sits under the amount only while nuevo is true.
            if (nuevo) Text("NUEVO", color = Diseno.naranjaLetra, fontSize = 12.sp, fontWeight = FontWeight.Black)
        }
    }
}
