/*
 * Starts a coroutine in viewModelScope that runs bajarComprobanteArchivo on the IO dispatcher,
 * then hands alTerminar either the file or a message to show, and finally clears
 * bajandoComprobante.
 */
package com.obberix.app.viewmodel

import androidx.lifecycle.viewModelScope

import com.obberix.app.network.ApiObberix

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Baja el comprobante del pago y entrega a alTerminar el archivo, o null y el aviso para mostrar. */
internal fun MainViewModel.bajarComprobante(id: Long, token: String, alTerminar: (File?, String?) -> Unit) {
    viewModelScope.launch {
        try {
            val archivo = withContext(Dispatchers.IO) { bajarComprobanteArchivo(id, token) }
            alTerminar(archivo, null)
        } catch (e: ApiObberix.ErrorApi) {
            // Only a 401 is passed to manejarError; every other API error just gets the retry
            // message.
            if (e.codigo == 401) manejarError(e)
            alTerminar(null, "No se pudo generar el comprobante. Intente de nuevo.")
        } catch (e: Exception) {
            alTerminar(null, "No se pudo generar el comprobante. Revise el internet e intente de nuevo.")
        }
        // Reached after each of the three branches, because neither catch rethrows.
        bajandoComprobante = null
    }
}
