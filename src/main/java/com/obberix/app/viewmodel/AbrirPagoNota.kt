package com.obberix.app.viewmodel

import com.obberix.app.model.Pago
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Al abrir un pago pide su detalle al backend y, si la nota del servidor
// difiere de la local, la actualiza.
internal class AbrirPagoNota(
    private val model: MainViewModel,
    private val token: String,
    private val p: Pago,
) {
    suspend fun ejecutar() {
        try {
            // Destructuring takes only the first component of the detail response, which is the
            // server's copy of the payment.
            val (pago) = withContext(Dispatchers.IO) {
                model.api.pagoDetalle(token, p.id)
            }
            // The note is written only when it differs from the local one, so an identical note
            // triggers no update.
            if (pago.nota != p.nota) {
                model.ponerNota(p.id, pago.nota)
            }
        } catch (e: Exception) {
            // Cualquier fallo se ignora y la nota local se queda como está.
        }
    }
}
