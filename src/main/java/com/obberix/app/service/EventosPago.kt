package com.obberix.app.service

import com.obberix.app.model.Pago
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Lo que [PagoService] le cuenta a la pantalla. Quien tenga la pantalla abierta
 * lo recoge y se lo pasa al MainViewModel; sin nadie escuchando, se pierde.
 */
object EventosPago {

    sealed interface Evento {
        /** Llegó un pago: va a `recibirPago(pago, atrasado, anunciarAhora)`. */
        data class PagoRecibido(val pago: Pago, val atrasado: Boolean, val anunciarAhora: Boolean) : Evento

        /** La conexión en vivo se abrió o se cayó: va a `actualizarConexion(conectado)`. */
        data class Conexion(val conectado: Boolean) : Evento

        /** Cambió el vencimiento guardado del punto: va a `venceCambio()`. */
        data object VenceCambio : Evento

        /** Se cambiaron los ajustes del aviso desde fuera de la pantalla: va a `ajustesCambiaron()`. */
        data object AjustesCambiaron : Evento

        /** Cambió la cuenta o sus negocios: va a `cuentaCambio()`. */
        data object CuentaCambio : Evento

        /** Llegaron mensajes o solicitudes: va a `mensajesCambiaron()`. */
        data object MensajesCambiaron : Evento
    }

    // Nobody may block the service: when the buffer is full the oldest event is dropped.
    private val _flujo = MutableSharedFlow<Evento>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val flujo: SharedFlow<Evento> = _flujo.asSharedFlow()

    internal fun emitir(evento: Evento) {
        _flujo.tryEmit(evento)
    }
}
