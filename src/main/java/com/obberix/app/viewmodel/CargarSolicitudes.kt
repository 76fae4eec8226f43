/*
 * Fetches the point's requests on the IO dispatcher and, if the token is still current, stores
 * them, clears the error and copies the new and in-progress counts into the tray.
 */
package com.obberix.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Carga las solicitudes del punto.
 */
internal fun MainViewModel.cargarSolicitudes(token: String, mirando: Boolean) = viewModelScope.launch {
    try {
        val datos = withContext(Dispatchers.IO) { api.solicitudes(token) }
        if (token != config.tokenPunto) return@launch

        solicitudes = datos
        errorSolicitudes = null
        // Actualiza los contadores de la bandeja.
        bandeja = bandeja?.copy(
            solNuevas = datos.nuevas,
            solEnProceso = datos.enProceso,
        )

        // Solo marca como vistas si se están mirando y hay nuevas.
        if (mirando && datos.nuevas > 0) {
            marcarSolicitudesVistas()
        }
    } catch (e: ApiObberix.ErrorApi) {
        // The message is set only when no requests were loaded before, so a failed refresh keeps
        // the earlier list on screen.
        if (e.codigo == 401) manejarError(e, true)
        if (solicitudes == null) {
            errorSolicitudes = "No se pudieron cargar sus solicitudes."
        }
    } catch (e: Exception) {
        if (solicitudes == null) {
            errorSolicitudes = "Sin conexión. Revise el internet e intente de nuevo."
        }
    }
}
