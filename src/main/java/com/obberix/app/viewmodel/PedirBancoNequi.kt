package com.obberix.app.viewmodel

import com.obberix.app.logica.AsistenteBanco
import com.obberix.app.logica.AsistenteBancoLogica
import com.obberix.app.model.SolicitudBanco

// Envía el nombre para la solicitud Nequi del punto del asistente.
internal suspend fun MainViewModel.pedirBancoNequi(
    token: String,
    banco: AsistenteBanco,
    nombre: String
): SolicitudBanco = api.pedirBanco(
    token, banco.puntoId,
    AsistenteBancoLogica.cuerpoNequi(banco, nombre)
)
