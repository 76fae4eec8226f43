package com.obberix.app.viewmodel

// Cierra la sesión en el servidor.
class CerrarSesionRequest(
    private val viewModel: MainViewModel,
    private val token: String,
) {
    /**
     * Errors are not caught here; the caller decides how to react.
     */
    suspend operator fun invoke() {
        // The session is closed only on the server; no local state is cleared here.
        viewModel.api.cerrarSesion(token)
    }
}
