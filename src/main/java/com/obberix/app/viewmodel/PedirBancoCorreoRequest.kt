package com.obberix.app.viewmodel

import com.obberix.app.logica.AsistenteBanco
import com.obberix.app.logica.AsistenteBancoLogica
import com.obberix.app.model.SolicitudBanco

// Pide el banco para el punto del asistente, con el cuerpo armado a partir
// del correo y el tipo. Devuelve la solicitud.
class PedirBancoCorreoRequest(
    private val viewModel: MainViewModel,
    private val token: String,
    private val asistente: AsistenteBanco,
    private val correo: String,
    private val tipo: String,
) {
    /**
     * The point comes from the assistant, not the config, and the body is built by
     * AsistenteBancoLogica from the assistant, email and type; errors propagate to the caller.
     */
    suspend operator fun invoke(): SolicitudBanco =
        viewModel.api.pedirBanco(
            token,
            asistente.puntoId,
            AsistenteBancoLogica.cuerpoCorreo(asistente, correo, tipo),
        )
}
