package com.obberix.app.service

/** Primero se pone al día y después revisa los mensajes del punto. */
internal fun conectarPuntoAlDia(service: PagoService, token: String) {
    // The catch-up step runs before the message check, and this order is kept.
    service.ponerseAlDia(token)
    service.revisarMensajes(token)
}
