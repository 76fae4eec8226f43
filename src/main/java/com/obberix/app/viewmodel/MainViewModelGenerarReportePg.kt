package com.obberix.app.viewmodel

import java.io.File

// Reporte de pagos del rango en el formato pedido: una sola consulta al servidor.
internal suspend fun MainViewModel.generarReportePg(
    desde: String, hasta: String, formato: String, token: String,
    puntoId: Long?, q: String, corte: String?, banco: String?, mismaCuenta: Boolean,
    notas: Boolean
): EstadoExportacion.Lista {
    borrarReportes()
    carpetaReportes.mkdirs()
    // For example, the same dates give "ObbeRix-pagos-2024-05-01" when desde equals hasta.
    // Otherwise "-a-" and the end date are appended.
    var recibos = "ObbeRix-pagos-$desde"
    if (desde != hasta) recibos += "-a-$hasta"
    val archivo = File(carpetaReportes, "$recibos.$formato")
    val informe = api.reporte(
        token, formato, desde, hasta, puntoId, q, corte, archivo,
        banco, mismaCuenta, notas
    )
    // Si el servidor propone otro nombre de archivo (sin '/'), se renombra a ese.
    val nombreServidor = informe.archivo?.takeIf { it.isNotBlank() && '/' !in it }
    // A server name without '/' cannot point outside the reports folder. The rename result is not
    // checked.
    val final = if (nombreServidor != null && nombreServidor != archivo.name) {
        File(carpetaReportes, nombreServidor).also { archivo.renameTo(it) }
    } else archivo
    // If the rename left nothing at the new path, the original file is reported.
    return EstadoExportacion.Lista(archivo = if (final.exists()) final else archivo,
        formato = formato, informe = informe, diferenciaTrasGenerar = null)
}
