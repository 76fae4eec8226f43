package com.obberix.app.viewmodel

/** Guardar el contenido leido del QR para un punto. */
suspend fun MainViewModel.guardarQrSubida(token: String, s: SubidaQr, contenido: String, confirmar: Boolean) {
    // The confirmar flag is passed on to the server unchanged.
    api.guardarQr(token, s.puntoId, s.banco, s.ruta, contenido, confirmar)
}
