package com.obberix.app.viewmodel

/** Marca las solicitudes como vistas en el servidor. */
fun MainViewModel.marcarSolicitudesVistas(token: String) {
    // Only the token is sent, so all requests for this session are marked, not a chosen subset.
    api.solicitudesVistas(token)
}
