package com.obberix.app.viewmodel

import com.obberix.app.model.Pago
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports the current tab's report and checks that its totals match the list shown on screen.
 */
internal suspend fun MainViewModel.exportar(
    pestana: Pestana, token: String, desde: String, hasta: String,
    puntoId: Long?, formato: String, q: String
): EstadoExportacion.Lista {
    // Se reusa el corte de la pestaña; el mes no tiene corte propio.
    var corte = if (pestana == Pestana.MES) null else when (pestana) {
        Pestana.RANGO -> corteRango
        else -> corteDia
    }
    // This stays null when the tab already had a cut, so nothing is republished later.
    var traídos: List<Pago>? = null
    if (pestana != Pestana.MES && corte == null) {
        // Sin corte en esta pestaña: lo toma acá, para que el archivo y la
        // lista compartan el mismo corte.
        val resultado = api.pagosEntre(token, desde, hasta, puntoId)
        corte = resultado.corte
        traídos = resultado.pagos
    }
    // Any earlier report is deleted first, so the folder holds only the new file.
    borrarReportes()                             // un solo reporte a la vez
    carpetaReportes.mkdirs()
    var recibos = "ObbeRix-pagos-$desde"
    // For example, 2024-05-01 to 2024-05-03 gives "ObbeRix-pagos-2024-05-01-a-2024-05-03". A
    // single day keeps only the start date.
    if (desde != hasta) recibos += "-a-$hasta"
    val archivo = File(carpetaReportes, "$recibos.$formato")
    val informe = api.reporte(token, formato, desde, hasta, puntoId, q, corte, archivo)
    // Publica en el hilo principal la lista traída con ese mismo corte.
    traídos?.let { lista ->
        withContext(Dispatchers.Main) {
            // The list and its cut are assigned together so the screen never pairs a list with a
            // different cut.
            if (pestana == Pestana.RANGO) { pagosRango = lista; corteRango = corte }
            else { pagosDia = lista; corteDia = corte }
        }
    }
    // Compara los totales de la lista con los del reporte; si difieren, se avisa.
    val filas = when (pestana) {
        Pestana.RANGO -> filtrar(pagosRango)
        Pestana.MES -> null
        else -> filtrar(pagosDia)
    }
    // The month tab has no row list, so its totals come from summing the daily totals and counts.
    val totales = if (filas != null) {
        Pair(filas.sumOf { it.valor }, filas.size)
    } else {
        Pair(diasMes.sumOf { it.total }, diasMes.sumOf { it.cantidad })
    }
    // Both the amount and the count must match; any difference produces the warning.
    val aviso = if (totales.first == informe.total && totales.second == informe.cantidad) null
    else "Mientras se generaba llegaron pagos: el archivo trae " +
            "${informe.cantidad} ${if (informe.cantidad == 1) "pago" else "pagos"}. " +
            "La lista se actualizó."
    return EstadoExportacion.Lista(archivo = archivo, formato = formato,
        informe = informe, diferenciaTrasGenerar = aviso)
}
