package com.obberix.app.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Carga los puntos de la cuenta. */
suspend fun MainViewModel.cargarPuntos(token: String) {
    try {
        val (rolPuntoId, comps) = withContext(Dispatchers.IO) { cargarPuntosCuenta(token) }
        // The token is compared after the IO call returns, so a response for a session that
        // changed mid-request is dropped without touching state.
        if (token != config.tokenPunto) return          // sesión cambió
        ponerPuntos(comps)
        puntosCargados = true
        errorPuntos = null
        // Si llega id y aún no hay punto elegido, cargar el propio
        rolPuntoId?.let {
            if (config.puntoId == 0L) cargarYo()
        }
    } catch (e: Exception) {
        // An error message only shows when nothing was loaded yet; a failed refresh keeps the
        // earlier list.
        if (!puntosCargados) errorPuntos =
            "No se pudieron cargar sus puntos. Revise el internet y toque Reintentar."
        manejarError(e, silencioso = true)
    }
}
