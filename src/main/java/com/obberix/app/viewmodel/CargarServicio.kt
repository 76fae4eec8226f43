/*
 * Fetches the point's services and charge off the main thread, then stores them and reloads the
 * QR. A with-any-enabled-service check clears the suspended flag and refreshes.
 */
package com.obberix.app.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun MainViewModel.cargarServicio(token: String) = viewModelScope.launch {
    try {
        val (servicios, cobro) = withContext(Dispatchers.IO) {
            cargarServicioDatos(token)
        }
        // Drops the result if the point token changed while loading, so an older request cannot
        // overwrite a newer point's data.
        if (token != config.tokenPunto) return@launch
        this@cargarServicio.servicios = servicios
        this@cargarServicio.cobro = cobro
        cargarQr()

        // Con algún servicio habilitado, el punto deja de estar suspendido.
        if (servicios.any { it.habilitado } && suspendido) {
            suspendido = false
            refrescar()
        }
    } catch (e: Exception) {
        // Los errores se ignoran.
    }
}
