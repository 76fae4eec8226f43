package com.obberix.app.viewmodel

import com.obberix.app.model.ListaSolicitudes

// Cierra la solicitud con ese código y devuelve la lista de solicitudes.
class CerrarSolicitudRequest(
    private val viewModel: MainViewModel,
    private val token: String,
    private val codigo: String,
) {
    /**
     * The caller receives the server's updated list, so no separate reload is needed.
     */
    suspend operator fun invoke(): ListaSolicitudes = viewModel.api.cerrarSolicitud(token, codigo)
}
