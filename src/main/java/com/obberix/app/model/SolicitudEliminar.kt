package com.obberix.app.model

/**
 * Solicitud de baja de la cuenta: [codigo] y [plazo] de la eliminación.
 */
data class SolicitudEliminar(
    val codigo: String?,
    val plazo: String?,
)
