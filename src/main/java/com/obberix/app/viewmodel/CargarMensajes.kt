package com.obberix.app.viewmodel

import com.obberix.app.model.BandejaMensajes
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Buzón: carga la bandeja (tab Mensajes). Solo se aplica si el token
 *  sigue siendo el del punto actual. */
internal suspend fun MainViewModel.cargarMensajes(token: String) {
    try {
        val b = withContext(Dispatchers.IO) { mensajesBandeja(token) }
        // The token may have changed while the IO call ran; a result for an old point is dropped
        // so it can't overwrite the current bandeja.
        if (token == config.tokenPunto) {
            bandeja = b
            errorMensajes = null
        }
    } catch (e: ApiObberix.ErrorApi) {
        // A 401 still goes through the checks below, so it also sets errorMensajes when no bandeja
        // is loaded yet.
        if (e.codigo == 401) manejarError(e, true)
        if (e.codigo == 404) {
            // 404: bandeja vacía, no un error.
            if (bandeja == null) bandeja = BandejaMensajes(emptyList(), 0, null)
        } else if (bandeja == null) {
            errorMensajes = "No se pudieron cargar los mensajes."
        }
    } catch (e: Exception) {
        if (bandeja == null) errorMensajes = "Sin conexión. Revise el internet e intente de nuevo."
    }
}
