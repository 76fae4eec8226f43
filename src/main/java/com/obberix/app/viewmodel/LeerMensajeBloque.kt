package com.obberix.app.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** El trabajo de marcar el mensaje leído: si el token sigue siendo el del punto, se pone la bandeja nueva. */
suspend fun MainViewModel.leerMensajeBloque(token: String, id: Long) {
    try {
        val nueva = withContext(Dispatchers.IO) { leerMensajeBandeja(token, id) }
        // A reply that arrives after the point or session has changed is dropped, so it does not
        // overwrite the current inbox.
        if (token == config.tokenPunto) bandeja = nueva
    } catch (e: Exception) {
        // Si falla, el mensaje queda sin marcar.
    }
}
