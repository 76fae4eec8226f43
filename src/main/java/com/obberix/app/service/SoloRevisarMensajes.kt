package com.obberix.app.service

/** Solo revisa los mensajes del punto. */
internal fun soloRevisarMensajes(service: PagoService, token: String) {
    // This only checks messages and does not run the catch-up step first.
    service.revisarMensajes(token)
}
