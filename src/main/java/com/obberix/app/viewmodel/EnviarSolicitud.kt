/*
 * Sends a new request on the view model's scope with the network call on the IO dispatcher, then
 * reports either the id and schedule or a user-facing message through the single callback.
 */
package com.obberix.app.viewmodel

import androidx.lifecycle.viewModelScope
import com.obberix.app.model.HorarioSol
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Envía una solicitud y luego recarga las solicitudes. Si la sesión venció (401),
// se maneja el error antes de avisar.
fun MainViewModel.enviarSolicitud(
    token: String,
    tema: String,
    puntoId: Long?,
    texto: String,
    alTerminar: (id: String?, horario: HorarioSol?, error: String?) -> Unit
) {
    // Set before launching, so it already reads true when this function returns.
    enviandoSolicitud = true
    viewModelScope.launch {
        try {
            val (id, horario) = withContext(Dispatchers.IO) {
                nuevaSolicitudApi(token, tema, puntoId, texto)
            }
            alTerminar(id, horario, null)
            cargarSolicitudes()
        } catch (e: ApiObberix.ErrorApi) {
            if (e.codigo == 401) { manejarError(e) }
            // The server's error string is checked first, so falta_texto wins even on a 429.
            val msg = when {
                e.error == "falta_texto" -> "Cuéntenos en pocas palabras qué necesita."
                e.codigo == 429 -> "Demasiadas solicitudes seguidas. Intente más tarde."
                else -> "No se pudo enviar. Intente de nuevo."
            }
            alTerminar(null, null, msg)
        } catch (e: Exception) {
            alTerminar(null, null,
                "No hay conexión con el servidor. Revise el internet e intente de nuevo.")
        }
        // Cleared after success or any caught error.
        enviandoSolicitud = false
    }
}
