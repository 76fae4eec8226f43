package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.MiMes
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.EstadoExportacion
import com.obberix.app.viewmodel.MainViewModel
import java.time.YearMonth

private val DIAS_SEMANA = listOf("lunes", "martes", "miércoles", "jueves", "viernes", "sábado", "domingo")

/**
 * «Mi mes» del dueño: el total del mes comparado con el anterior al mismo día, los pagos día por
 * día (se toca o se barre para escoger un día), los bancos, los negocios, los clientes y los pagos
 * más grandes, y el informe del mes en Excel o PDF.
 */
@Composable
fun MiMesD(viewModel: MainViewModel, onVolver: () -> Unit) {
    val contexto = LocalContext.current
    LaunchedEffect(Unit) { viewModel.abrirMiMes() }
    BackHandler(onBack = onVolver)
    Column(Modifier.fillMaxSize().background(Diseno.fondo)) {
        EncabezadoPantalla("Mi mes", IconosD.monedas, onVolver)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 12.dp, end = 12.dp, bottom = 24.dp)) {
            MoverD(Formato.mesAnio(viewModel.mesMm), viewModel.mesMm < YearMonth.now(MainViewModel.ZONA),
                { viewModel.moverMesMm(-1) }, { viewModel.moverMesMm(1) })
            val pagos = viewModel.pagosMm
            if (pagos == null) {
                Text(viewModel.errorMm ?: "Cargando…", Modifier.fillMaxWidth().padding(24.dp), color = Sx.gris, fontSize = 16.sp)
                return@Column
            }
            val c = MiMes.calcular(
                pagos, viewModel.prevMm, viewModel.mesMm, MainViewModel.hoy(),
                viewModel.puntos.map { it.id to it.nombre }, viewModel.bancosCuentaPg, viewModel.diaSelMm,
            )
            TarjetaMm("Total del mes") {
                Text("$ ${Formato.pesos(c.total)}", color = Diseno.navy, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Text("${c.cantidad} ${if (c.cantidad == 1) "pago" else "pagos"}", color = Diseno.textoSuave, fontSize = 15.sp)
                if (c.hayPrev) Text(
                    "${if (c.sube) "+" else ""}${c.pct} % frente al mes anterior hasta el día ${c.hastaDia} ($ ${Formato.pesos(c.totalAnt)})",
                    color = if (c.sube) Diseno.verdeOscuro else Sx.rojoTexto, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
            TarjetaMm("Día por día") {
                // One bar per day; a tap or a sweep picks the day under the finger.
                BoxWithConstraints(Modifier.fillMaxWidth().height(140.dp)) {
                    val ancho = constraints.maxWidth.toFloat()
                    Row(
                        Modifier.fillMaxSize().pointerInput(c.dias, c.hastaDia) {
                            awaitPointerEventScope {
                                while (true) elegirConGesto { x -> viewModel.elegirDiaMm(((x / ancho * c.dias).toInt() + 1).coerceIn(1, c.hastaDia)) }
                            }
                        },
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        c.porDia.forEach { d ->
                            Box(
                                Modifier.weight(1f).fillMaxHeight(maxOf(0.02f, d.total.toFloat() / c.maxDia))
                                    .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                                    .background(if (d.d == c.diaSel) Diseno.naranja else Diseno.azul)
                            )
                        }
                    }
                }
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    MiMesDisenoCuadradoAzul(); Text("Cada día", fontSize = 13.sp, color = Sx.gris)
                    MiMesDisenoCuadradoNaranja(); Text("Día escogido", fontSize = 13.sp, color = Sx.gris)
                    MiMesDisenoLineaPunteada(); Text("Promedio: $ ${Formato.pesos(MiMes.redondo(c.promedio))}", fontSize = 13.sp, color = Sx.gris)
                }
                val dia = c.porDia[c.diaSel - 1]
                Text(
                    "Día ${dia.d}: $ ${Formato.pesos(dia.total)} · ${dia.n} ${if (dia.n == 1) "pago" else "pagos"}",
                    Modifier.padding(top = 8.dp), color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black,
                )
                if (c.cantidad > 0) Text(
                    "Más pagos a las ${c.horaTop}:00 · el mejor día suele ser el ${DIAS_SEMANA[c.semTop]}",
                    color = Diseno.textoSuave, fontSize = 15.sp,
                )
            }
            if (c.verBancos) TarjetaMm("Por banco") {
                c.bancos.forEach { b -> Dato(BancoPago.entries.firstOrNull { it.name.equals(b.clave, true) }?.nombre ?: b.clave, "${b.pct} % · $ ${Formato.pesos(b.total)}") }
            }
            if (c.verNegocios) TarjetaMm("Por negocio") {
                c.negocios.forEach { n -> Dato(n.nombre, "${n.n} · $ ${Formato.pesos(n.total)}") }
            }
            if (c.clientes.isNotEmpty()) TarjetaMm("Quienes más le pagan") {
                c.clientes.forEach { k -> Dato(k.nombre, "${k.n} · $ ${Formato.pesos(k.total)}") }
            }
            if (c.mayores.isNotEmpty()) {
                Text("Los pagos más grandes", Modifier.padding(top = 16.dp, bottom = 4.dp), color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black)
                c.mayores.forEach { p -> FilaPagoD(p, false, false) { viewModel.abrirPago(p) } }
            }
            TarjetaMm("Informe del mes") {
                when (val r = viewModel.reporteMm) {
                    is EstadoExportacion.Generando -> Text("Generando…", color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    is EstadoExportacion.Lista -> {
                        Text("✓ Listo: ${r.archivo.name}", color = Diseno.verdeOscuro, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        Boton("Compartir", Diseno.verdeOscuro, Modifier.fillMaxWidth().padding(top = 6.dp)) { compartir(contexto, r.archivo, tipo(r.formato)) }
                    }
                    is EstadoExportacion.Fallo -> Text(r.mensaje, color = Sx.rojoTexto, fontSize = 15.sp)
                    null -> Text("Todos los pagos del mes en un archivo.", color = Diseno.textoSuave, fontSize = 15.sp)
                }
                if (viewModel.reporteMm !is EstadoExportacion.Generando) {
                    BotonesHojaPg("PDF", "Excel", rojo = false, onEsc = { viewModel.generarReporteMm("pdf") }, onPri = { viewModel.generarReporteMm("xlsx") })
                }
            }
        }
    }
}

/** Tarjeta blanca de Mi mes con su título. */
@Composable
private fun TarjetaMm(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Text(titulo, Modifier.padding(top = 16.dp, bottom = 6.dp), color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(androidx.compose.ui.graphics.Color.White).padding(14.dp), content = contenido)
}
