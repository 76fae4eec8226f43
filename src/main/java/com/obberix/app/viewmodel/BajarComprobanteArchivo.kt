package com.obberix.app.viewmodel

import java.io.File

/** Baja el PDF del comprobante a la carpeta de reportes, con el nombre que dé el servidor si sirve. */
internal fun MainViewModel.bajarComprobanteArchivo(id: Long, token: String): File {
    // Guarda el PDF en la carpeta de reportes.
    carpetaReportes.mkdirs()
    val temp = File(carpetaReportes, "ObbeRix-comprobante-$id.pdf")
    val entregado = api.comprobantePlan(token, id, temp)
    // Accept the server's file name only if non-blank and without '/', so the file stays inside
    // carpetaReportes.
    val nombre = entregado?.takeIf { it.isNotBlank() && '/' !in it }
    return if (nombre != null && nombre != temp.name) File(carpetaReportes, nombre).also { temp.renameTo(it) } else temp
}
