package com.obberix.app.viewmodel

import com.obberix.app.logica.AsistenteBanco
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Tras una pausa, consulta si el nombre escrito coincide con el de Nequi y
 * guarda la revisión en el asistente.
 */
suspend fun MainViewModel.revisarNombreNequi(
    esperaMs: Long,
    a: AsistenteBanco,
    token: String,
    nombre: String
) {
    try {
        // The pause comes first, so quick repeated calls can be cancelled before any request is
        // sent.
        delay(esperaMs)
        val revision = withContext(Dispatchers.IO) {
            api.revisarNombreNequi(token, a.puntoId, nombre)
        }
        // Si el asistente cambió de punto o de paso mientras tanto,
        // se descarta este resultado.
        val actual = asistente ?: return
        // The result is kept only if the assistant is still on the same point and on the name
        // step.
        if (actual.puntoId == a.puntoId && actual.paso == "nombre") {
            asistente = actual.copy(revision = revision)
        }
    } catch (_: Exception) {
        // Si la consulta falla, el asistente sigue sin revisión.
    } finally {
        // The flag is cleared on success, on failure and on cancellation.
        revisandoNombre = false
    }
}
