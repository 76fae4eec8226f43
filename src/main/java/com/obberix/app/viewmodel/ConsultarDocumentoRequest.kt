package com.obberix.app.viewmodel

// Consulta en el servidor el estado de un documento.
class ConsultarDocumentoRequest(
    private val viewModel: MainViewModel,
    private val doc: String,
) {
    /**
     * No token is sent, unlike the other calls, and the state comes back as a raw string.
     */
    suspend operator fun invoke(): String = viewModel.api.consultarDocumento(doc)
}
