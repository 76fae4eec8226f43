package com.obberix.app.viewmodel

// Cierra en el servidor el celular con ese id.
class CerrarCelularRequest(
    private val viewModel: MainViewModel,
    private val token: String,
    private val id: Long,
) {
    /**
     * Exceptions from the API call propagate to the caller unhandled.
     */
    suspend operator fun invoke() {
        // The server call returns nothing, so no list shown on screen is updated here.
        viewModel.api.cerrarCelular(token, id)
    }
}
