package com.obberix.app.viewmodel

// Crea una solicitud nueva en el servidor.
internal suspend fun MainViewModel.nuevaSolicitudApi(
    token: String, tema: String, puntoId: Long?, texto: String
) = api.nuevaSolicitud(token, tema, puntoId, texto)
