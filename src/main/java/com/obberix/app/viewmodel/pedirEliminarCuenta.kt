package com.obberix.app.viewmodel

import com.obberix.app.model.SolicitudEliminar
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pide borrar la cuenta. alTerminar recibe la solicitud si se envió; si no,
 *  null y un texto: "clave" si la clave no coincide, o el mensaje a mostrar. */
suspend fun MainViewModel.pedirEliminarCuenta(
        token: String,
        clave: String,
        razon: String,
        texto: String,
        alTerminar: (SolicitudEliminar?, String?) -> Unit,
    ) {
        try {
            // withContext lleva la llamada de red al hilo de entrada/salida.
            val r = withContext(Dispatchers.IO) { api.eliminarCuenta(token, clave, razon, texto) }
            alTerminar(r, null)
        } catch (e: ApiObberix.ErrorApi) {
            // A 401 also goes to manejarError, and alTerminar still runs with a message after it.
            if (e.codigo == 401) manejarError(e)
            alTerminar(null, when {
                // "clave" is a code the caller must check for, not text to display.
                e.error == "clave_incorrecta" -> "clave"
                // Either the server's error name or HTTP 429 alone gives the rate-limit message.
                e.error == "demasiados_intentos" || e.codigo == 429 -> "Demasiados intentos. Espere unos minutos."
                else -> "No se pudo enviar. Intente de nuevo."
            })
        } catch (e: Exception) {
            // Any other failure, including no network, is reported as a connection problem.
            alTerminar(null, "No hay conexión con el servidor. Revise el internet e intente de nuevo.")
        }
        // The flag is cleared on every path, because both catches return normally before this
        // line.
        enviandoEliminar = false
    }
