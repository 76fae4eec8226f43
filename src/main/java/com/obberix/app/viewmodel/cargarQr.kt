package com.obberix.app.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Carga los Qr de los negocios (tolerante a fallos: no bloquea el resto). */
suspend fun MainViewModel.cargarQr(token: String) {
    try {
        val lista = withContext(Dispatchers.IO) { cargarQrLista(token) }
        // Results from a replaced session are discarded; any failure leaves the previous list
        // untouched.
        if (token != config.tokenPunto) return      // sesión cambió
        qrNegocios = lista
    } catch (_: Exception) {
        // los errores se ignoran
    }
}
