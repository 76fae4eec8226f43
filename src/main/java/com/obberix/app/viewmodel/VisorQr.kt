package com.obberix.app.viewmodel

/** El visor de los QR de cobro abierto: los negocios que muestra, cuál se ve y si va a pantalla completa. */
data class VisorQr(
    val ids: List<Long>,
    val indice: Int = 0,
    val pantallaCompleta: Boolean = false,
)
