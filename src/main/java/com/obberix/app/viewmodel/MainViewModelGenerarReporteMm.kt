package com.obberix.app.viewmodel

import java.io.File

// Reporte del mes en el formato pedido: una sola consulta al servidor.
internal suspend fun MainViewModel.generarReporteMm(m: String, formato: String, token: String): EstadoExportacion.Lista {
    borrarReportes()
    carpetaReportes.mkdirs()
    val archivo = File(carpetaReportes, "ObbeRix-$m.$formato")
    val informe = api.reporteMes(token, formato, m, archivo)
    // Si el servidor propone otro nombre de archivo (sin '/'), se renombra a ese.
    val nombreServidor = informe.archivo?.takeIf { it.isNotBlank() && '/' !in it }
    // The rename result is not checked. A name without '/' keeps the file inside the reports
    // folder.
    val final = if (nombreServidor != null && nombreServidor != archivo.name) {
        File(carpetaReportes, nombreServidor).also { archivo.renameTo(it) }
    } else archivo
    // If the renamed file does not exist, the original path is returned.
    return EstadoExportacion.Lista(archivo = if (final.exists()) final else archivo,
        formato = formato, informe = informe, diferenciaTrasGenerar = null)
}
