/*
 * Builds the Compose screens for choosing a date period and for exporting a payments report, plus
 * the helpers that hand the exported file to other apps. SelectorRango keeps the pending "desde"
 * and "hasta" dates as ISO strings in saveable state keyed on viewModel.rango. Shortcuts apply at
 * once, while calendar picks wait for APLICAR, and both go through viewModel.aplicarRango, whose
 * returned message becomes the visible error. DialogoExportar renders whichever EstadoExportacion
 * the view model holds and starts exports with viewModel.exportar("xlsx") or ("pdf"). Sharing,
 * saving and opening all reuse tipo for the MIME type, and compartir and abrir build their Uri
 * through uriDe's FileProvider.
 */
package com.obberix.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.obberix.app.logica.Rango
import com.obberix.app.ui.theme.estadoConectado
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixNaranjaTexto
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.EstadoExportacion
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.app.viewmodel.Pestana
import java.io.File
import java.io.FileInputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.io.nameWithoutExtension
import kotlin.io.use

/**
 * Button content kept as top-level lambda values; the RowScope receiver lets each one be passed
 * directly as the content slot of a Row-based button.
 */
internal val restablecerFiltroText: @Composable RowScope.() -> Unit = {
    Text(
        "Restablecer filtro (hoy, todos los negocios, sin búsqueda)",
        color = obberixAzulOscuro,
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * Confirming label, bold and slightly larger than the body text.
 */
internal val aceptarText: @Composable RowScope.() -> Unit = {
    Text(
        "Aceptar",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Cancelling label at the same size as the accept label but without bold.
 */
internal val cancelarText: @Composable RowScope.() -> Unit = {
    Text("Cancelar", fontSize = 17.sp)
}

/**
 * Dialog title slot; it has no RowScope receiver because AlertDialog titles take a plain
 * composable.
 */
internal val exportarPagosTitle: @Composable () -> Unit = {
    Text(
        "Exportar pagos recibidos",
        fontWeight = FontWeight.Black,
    )
}

/**
 * Closing label for dialog buttons.
 */
internal val cerrarText: @Composable RowScope.() -> Unit = {
    Text("Cerrar", fontSize = 17.sp)
}

/** Selector de fechas + atajos. Las fechas escogidas a mano se aplican al tocar
 *  APLICAR; los atajos se aplican de una. */
@Composable
fun SelectorRango(viewModel: MainViewModel) {
    /** Hoy según el ViewModel: base de los atajos y tope del calendario. */
    val hoy = MainViewModel.hoy()
    // The committed range. Reading it here also makes it the key that resets the pending strings
    // below.
    val rango = viewModel.rango
    // saveable: girar el celular con un día escogido no pierde nada ni cierra un diálogo.
    var desde by rememberSaveable(rango) { mutableStateOf(rango.desde.toString()) }
    // Keyed on rango, so whenever the view model commits a different range (shortcut, APLICAR or
    // reset), both strings are thrown away and rebuilt from it. They are strings because
    // LocalDate.toString gives ISO text that saves in a Bundle and round-trips through
    // LocalDate.parse.
    var hasta by rememberSaveable(rango) { mutableStateOf(rango.hasta.toString()) }
    // Diálogo y error también sobreviven a una rotación.
    var dialogo by rememberSaveable { mutableStateOf<String?>(null) }
    // dialogo is "desde", "hasta" or null. error is not keyed on rango, so a message stays until a
    // later action overwrites or clears it.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // Hay fechas elegidas que aún no se aplicaron.
    val elegidoCambia = LocalDate.parse(desde) != rango.desde || LocalDate.parse(hasta) != rango.hasta

    // White rounded card holding the whole selector.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        Text(
            "Período",
            color = obberixNavy,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
        )
        // Selección manual: dos fechas separadas, escogidas en un calendario.
        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each button shows the pending date, not the committed one, and only records which
            // end the calendar should edit.
            BotonFecha("Desde", LocalDate.parse(desde), Modifier.weight(1f)) { dialogo = "desde" }
            BotonFecha("Hasta", LocalDate.parse(hasta), Modifier.weight(1f)) { dialogo = "hasta" }
        }

        // Atajos: aplican el rango de inmediato; el que coincide con el actual se resalta.
        Text("Atajos", Modifier.padding(top = 10.dp), color = grisTexto, fontSize = 14.sp)
        // FlowRow wraps the chips onto new lines when the three labels don't fit in one row.
        FlowRow(
            Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shortcuts are computed from hoy on every composition. A chip is highlighted when its
            // Rango equals the committed rango, so after a manual range matching "Este mes" that
            // chip lights up too.
            listOf("Hoy" to Rango.hoy(hoy), "Últimos 7 días" to Rango.ultimos7(hoy), "Este mes" to Rango.esteMes(hoy))
                .forEach { (titulo, r) ->
                    val seleccionado = r == rango
                    // The 48dp minimum height keeps a usable touch target. A click writes both
                    // strings and commits at once, so the APLICAR button never appears for a
                    // shortcut.
                    Box(
                        modifier = Modifier
                            .sizeIn(minHeight = 48.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (seleccionado) obberixAzulOscuro else obberixAzulOscuro.copy(alpha = 0.08f))
                            .clickable(
                                onClickLabel = "Ver $titulo",
                                role = Role.Button,
                                onClick = {
                                    desde = r.desde.toString()
                                    hasta = r.hasta.toString()
                                    error = viewModel.aplicarRango(r.desde, r.hasta)
                                },
                            )
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The label colour inverts against the filled background when the chip is
                        // selected.
                        Text(
                            titulo,
                            color = if (seleccionado) Color.White else obberixAzulOscuro,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
        }

        // Shows the message from the last validation or apply; null hides it.
        error?.let {
            Text(
                it,
                color = estadoDesconectado,
                fontSize = 15.sp,
                // Región viva: el lector de pantalla anuncia el aviso cuando aparece.
                modifier = Modifier.padding(top = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // El botón existe solo mientras hay un cambio por aplicar.
        if (elegidoCambia) {
            // Spacing only exists alongside the button, so the card doesn't grow when nothing is
            // pending.
            Spacer(Modifier.height(10.dp))
            // Parses the pending strings and commits them. Whatever aplicarRango returns replaces
            // error, so a successful apply can clear an earlier message.
            BotonGrande(
                texto = "APLICAR",
                color = obberixNavy,
                onClick = {
                    error = viewModel.aplicarRango(LocalDate.parse(desde), LocalDate.parse(hasta))
                },
            )
        }
        // Describes the committed range, not the pending picks, so it can differ from the date
        // buttons until APLICAR is tapped.
        Text(
            "Viendo " + textoPeriodo(rango) + ", días completos en hora de Colombia.",
            Modifier.padding(top = 8.dp),
            color = grisTexto,
            fontSize = 14.sp,
        )

        // Volver al rango por defecto es una acción explícita.
        TextButton(
            onClick = {
                error = null
                viewModel.restablecerRango()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Volver a un mes") }
    }

    // The calendar is shown only while dialogo is set, and cual decides which end it edits.
    dialogo?.let { cual ->
        val esDesde = cual == "desde"
        // onElegir stores the new end and then validates the pair with the other end still
        // pending. For example, picking a desde later than the current hasta calls
        // Rango.problema(new desde, old hasta, hoy). Only the message is set here; nothing is
        // committed until APLICAR.
        DialogoFecha(
            titulo = if (esDesde) "Fecha inicial" else "Fecha final",
            inicial = if (esDesde) LocalDate.parse(desde) else LocalDate.parse(hasta),
            hoy = hoy,
            onElegir = { d ->
                if (esDesde) desde = d.toString() else hasta = d.toString()
                // Valida el rango apenas se elige una fecha.
                val posible = if (esDesde) d else LocalDate.parse(desde)
                val lim = if (!esDesde) d else LocalDate.parse(hasta)
                error = Rango.problema(posible, lim, hoy)
                dialogo = null
            },
            onCerrar = { dialogo = null },
        )
    }
}

/** Texto legible del período de un rango. */
fun textoPeriodo(r: Rango): String {
    // A single-day range is shown as just that day's full date, with no day count.
    if (r.desde == r.hasta) return Formato.fechaCompleta(r.desde.toString())
    val d = Formato.fechaCompleta(r.desde.toString())
    val h = Formato.fechaCompleta(r.hasta.toString())
    // For longer ranges the text reads "del <inicio> al <fin> (N días)", where N comes from r.dias
    // rather than being computed here.
    return "del $d al $h (${r.dias} días)"
}

/** Botón de fecha: la caja entera se lee de una y el acceso anuncia fecha y acción. */
@Composable
private fun BotonFecha(titulo: String, fecha: LocalDate, modifier: Modifier, onClick: () -> Unit) {
    // Column clipped and tinted as one tappable box; the caller's modifier carries the weight so
    // both buttons share the row equally.
    Column(
        modifier = modifier
            .sizeIn(minHeight = 56.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(obberixNavy.copy(alpha = 0.06f))
            .clickable(onClickLabel = "Escoger fecha", role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // mergeDescendants plus this description makes the screen reader read one phrase
                // with the full date instead of the two child texts.
                contentDescription = "$titulo: ${Formato.fechaCompleta(fecha.toString())}. " +
                    "Toque para escoger en el calendario"
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Small caption naming which end this is.
        Text(titulo, color = grisTexto, fontSize = 13.sp)
        // Visible date is day/month/year without zero padding, followed by a dropdown mark.
        Text(
            "${fecha.dayOfMonth}/${fecha.monthValue}/${fecha.year}  ▾",
            color = obberixNavy,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Selector de fecha en calendario para el rango personalizado. Las fechas
 *  futuras se bloquean con SelectableDates. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DialogoFecha(titulo: String, inicial: LocalDate, hoy: LocalDate, onElegir: (LocalDate) -> Unit, onCerrar: () -> Unit) {
    // Las fechas del calendario son medianoche UTC, así que comparamos en instantes
    // UTC (no en huso local, que desfasaría el límite por un día). Bloquea futuras.
    val topeMillis = hoy.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
    // The initial selection is converted to UTC midnight to match the picker's millis. yearRange
    // offers the current year and the three before it.
    val estado = rememberDatePickerState(
        initialSelectedDateMillis = inicial.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli(),
        yearRange = (hoy.year - 3)..hoy.year,
        selectableDates = object : SelectableDates {
            // A day is selectable when its UTC midnight is at or before today's UTC midnight, so
            // today is allowed and tomorrow is not.
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= topeMillis
            // Hides later years in the year list as well as later days.
            override fun isSelectableYear(year: Int) = year <= hoy.year
        },
    )
    // OK converts the selected millis back to a LocalDate in UTC. With no selection, OK acts like
    // closing.
    DatePickerDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            TextButton(onClick = {
                estado.selectedDateMillis?.let { ms ->
                    onElegir(Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate())
                } ?: onCerrar()
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
        colors = DatePickerDefaults.colors(containerColor = Color.White),
    ) { DatePicker(state = estado, title = { Text(titulo, Modifier.padding(start = 24.dp, top = 16.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold) }, colors = DatePickerDefaults.colors(containerColor = Color.White)) }
}

/** Diálogo del exportador a Excel/PDF, con compartir / guardar / abrir: genera el
 *  archivo sobre el período actual y lo entrega con la hoja de compartir del sistema. */
@Composable
fun DialogoExportar(viewModel: MainViewModel, onCerrar: () -> Unit) {
    // Context used for the toasts, the content resolver and starting activities.
    val context = LocalContext.current
    val exportacion = viewModel.exportacion
    // Non-null only in the Lista state; the save launcher relies on it for both the MIME type and
    // the source file.
    val archivoListo = (exportacion as? EstadoExportacion.Lista)
    // The save contract uses the ready file's MIME type, or xlsx before any file exists. The
    // callback copies the ready file to the Uri the user picked. A null destino means the picker
    // was cancelled, so no toast is shown.
    val launcherGuardar = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(archivoListo?.let { tipo(it.formato) } ?: TIPO_XLSX),
    ) { destino ->
        archivoListo?.archivo?.let { archivo ->
            if (destino != null) {
                // Any exception while opening or copying becomes false. A null stream from
                // openOutputStream also yields false, so true means the stream opened and the copy
                // finished.
                val copiado = runCatching {
                    context.contentResolver.openOutputStream(destino)?.use { salida ->
                        FileInputStream(archivo).use { it.copyTo(salida) }
                    } != null
                }.getOrDefault(false)
                // Long toast reporting the outcome of the copy.
                Toast.makeText(
                    context,
                    if (copiado) "Reporte guardado" else "No se pudo guardar el reporte",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
    // The period label follows the active tab: a range description, a month and year for MES, and
    // the single selected day otherwise.
    val periodo = when (viewModel.pestana) {
        Pestana.RANGO -> textoPeriodo(viewModel.rango)
        Pestana.MES -> Formato.mesAnio(viewModel.mes)
        else -> Formato.fechaCompleta(viewModel.dia.toString())
    }
    val negocio = viewModel.filtroPunto?.let { id -> viewModel.puntos.firstOrNull { it.id == id }?.nombre }
        ?: if (viewModel.puntos.size > 1) "Todos los negocios" else (viewModel.nombrePunto ?: "")
    // La búsqueda del listado se rotula en el reporte, salvo en la pestaña MES.
    val busquedaRotulo = viewModel.busqueda.trim().takeIf { it.isNotEmpty() && viewModel.pestana != Pestana.MES }

    // Both the outside tap and the Cerrar button are blocked while a file is being generated.
    AlertDialog(
        onDismissRequest = { if (exportacion !is EstadoExportacion.Generando) onCerrar() },
        confirmButton = {
            TextButton(
                onClick = onCerrar,
                enabled = exportacion !is EstadoExportacion.Generando,
            ) { Text("Cerrar") }
        },
        dismissButton = null,
        title = { Text("Exportar reporte") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
            ) {
                // Resumen de los filtros que lleva el reporte.
                Dato("Período", periodo)
                // Summary rows show the filters the report is built from.
                Dato("Negocio", negocio)
                // The search text is quoted; a blank search, or any search on the MES tab, shows
                // "Sin búsqueda".
                Dato("Búsqueda", if (busquedaRotulo == null) "Sin búsqueda" else "\"$busquedaRotulo\"")
                Text(
                    "El archivo trae todos los pagos de estos filtros, con fecha, " +
                        "hora, negocio, quién pagó, medio y valor.",
                    color = grisTexto, fontSize = 14.sp,
                )

                Spacer(Modifier.height(10.dp))
                // One branch per export state. null means nothing has been requested yet.
                when (exportacion) {
                    null -> {
                        Text("¿En qué formato?", color = obberixNavy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }
                    is EstadoExportacion.Generando -> {
                        // The spinner and its label merge into one polite live region, so progress
                        // is announced once.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.semantics(mergeDescendants = true) {
                                liveRegion = LiveRegionMode.Polite
                            },
                        ) {
                            CircularProgressIndicator(Modifier.size(28.dp), color = obberixNavy)
                            // Any format other than "pdf" is labelled Excel.
                            Text(
                                "  Generando ${if (exportacion.formato == "pdf") "PDF" else "Excel"}…",
                                color = obberixNavy, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    is EstadoExportacion.Lista -> {
                        // Mismo anuncio que el spinner: el lector de pantalla anuncia
                        // el resultado en el momento.
                        Column(
                            modifier = Modifier.semantics(mergeDescendants = true) {
                                liveRegion = LiveRegionMode.Polite
                            },
                        ) {
                            // Shows the generated file's name as confirmation.
                            Text(
                                "✓ Listo: ${exportacion.archivo.name}",
                                color = estadoConectado,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // El conteo de pagos aparece siempre.
                            val pagos = "${if (exportacion.info.cantidad == 1) "1 pago" else "${exportacion.info.cantidad} pagos"} · $ ${Formato.pesos(exportacion.info.total)}"
                            // The count uses the singular for exactly one payment ("1 pago") and
                            // "N pagos" otherwise, followed by the total formatted by
                            // Formato.pesos.
                            Text(pagos, color = textoFuerte, fontSize = 16.sp)
                            // Optional warning attached to the result, shown in orange below the
                            // totals.
                            exportacion.aviso?.let {
                                Text(it, color = obberixNaranjaTexto, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                            }
                            Spacer(Modifier.height(8.dp))
                            // Opens the system share sheet with the ready file and its MIME type.
                            BotonGrande("COMPARTIR", color = verdeWhatsApp) {
                                compartir(context, exportacion.archivo, tipo(exportacion.formato))
                            }
                            Spacer(Modifier.height(6.dp))
                            // Suggests the generated file's name as the default name for the saved
                            // document.
                            BotonSecundario("Guardar en el celular") {
                                launcherGuardar.launch(exportacion.archivo.name)
                            }
                            BotonSecundario("Abrir") {
                                // Hands the file to a viewer app; abrir handles the case where
                                // none exists.
                                abrir(context, exportacion.archivo, tipo(exportacion.formato))
                            }
                            // Los botones de formato siguen debajo.
                            Spacer(Modifier.height(6.dp))
                            // Caption for the format buttons that follow below this block.
                            Text("Otro formato:", color = grisTexto, fontSize = 14.sp)
                        }
                    }
                    is EstadoExportacion.Fallo -> {
                        // Failure message from the view model, announced through a polite live
                        // region.
                        Text(exportacion.mensaje, color = estadoDesconectado, fontSize = 16.sp,
                            // Sin esto el lector de pantalla se entera del error solo
                            // si pasa el dedo encima.
                            modifier = Modifier.semantics {
                                liveRegion = LiveRegionMode.Polite
                            })
                    }
                }

                // Generar, o volver a generar en otro formato, salvo mientras se genera.
                if (exportacion !is EstadoExportacion.Generando) {
                    Spacer(Modifier.height(6.dp))
                    // Each tap asks the view model for a new export; the format string is passed
                    // on as "xlsx" or "pdf".
                    BotonGrande("EXCEL (.xlsx)", color = obberixNavy) { viewModel.exportar("xlsx") }
                    Spacer(Modifier.height(6.dp))
                    // Only "pdf" maps to the PDF MIME type in tipo; any other string is treated as
                    // xlsx.
                    BotonGrande("PDF", color = obberixAzulOscuro) { viewModel.exportar("pdf") }
                }
            }
        },
        containerColor = Color.White,
    )
}

/**
 * Office Open XML spreadsheet MIME type, used by tipo and as the save launcher's default.
 */
private const val TIPO_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

/** MIME real del archivo generado, para que Abrir, Compartir y Guardar coincidan. */
internal fun tipo(formato: String): String = if (formato == "pdf") "application/pdf" else TIPO_XLSX

/** Uri de un archivo vía el FileProvider de "archivos". */
private fun uriDe(context: Context, archivo: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.archivos", archivo)

/** Abre la hoja de compartir del sistema con el archivo adjunto (concede el permiso
 *  de lectura a las apps receptoras). */
internal fun compartir(context: Context, archivo: File, tipo: String) {
    // Attaches the file as EXTRA_STREAM and uses its name without extension as the subject. The
    // read grant lets the receiving app open the FileProvider Uri.
    val intento = Intent(Intent.ACTION_SEND)
        .setType(tipo)
        .putExtra(Intent.EXTRA_STREAM, uriDe(context, archivo))
        .putExtra(Intent.EXTRA_SUBJECT, archivo.nameWithoutExtension)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Wraps the intent in a chooser so the user picks the target app each time.
    context.startActivity(Intent.createChooser(intento, "Compartir reporte"))
}

/** Abre el archivo con la app que lo maneje (Excel/Hojas o PDF). */
internal fun abrir(context: Context, archivo: File, tipo: String) {
    // ACTION_VIEW with both data and type set, so the resolver matches apps by MIME type; the read
    // grant covers the FileProvider Uri.
    val intento = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uriDe(context, archivo), tipo)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // ActivityNotFoundException means no installed app handles this type. It is caught so the tap
    // only shows a toast pointing to Compartir or Guardar.
    try {
        context.startActivity(intento)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No hay una app para abrir este archivo. Use Compartir o Guardar.", Toast.LENGTH_LONG).show()
    }
}
