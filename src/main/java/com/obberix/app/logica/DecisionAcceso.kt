package com.obberix.app.logica

/**
 * Qué hacer con el acceso cuando llega la respuesta del servidor.
 *
 * Cuando ya estaba terminado o suspendido, un error momentáneo de red no
 * lo cambia. Lógica pura: el tiempo llega como dato.
 */
object DecisionAcceso {

    /**
     * Próximo estado del acceso.
     *
     * `venceEn` en milisegundos (0 = no conocido todavía); si por el reloj
     * ya venció, queda por confirmar.
     */
    fun conRespuesta(
        actual: EstadoAcceso,
        r: RespuestaAcceso,
        venceEn: Long,
        ahora: Long,
    ): EstadoAcceso = when (r) {

        // A valid response wins, but if the clock already passed the expiry, it is left pending
        // confirmation rather than active.
        RespuestaAcceso.VIGENTE ->
            if (porHora(venceEn, ahora)) EstadoAcceso.PorConfirmar
            else EstadoAcceso.Activo

        RespuestaAcceso.VENCIDO ->
            EstadoAcceso.Terminado(true)

        RespuestaAcceso.NO_AUTORIZADO ->
            EstadoAcceso.Terminado(false)

        RespuestaAcceso.SUSPENDIDO ->
            EstadoAcceso.Suspendido

        // Sin respuesta válida: terminado y suspendido se conservan; lo
        // demás sólo pasa a por confirmar si el reloj ya venció.
        RespuestaAcceso.SIN_RESPUESTA ->
            when (actual) {
                is EstadoAcceso.Terminado -> actual
                // A network failure never brings a terminated or suspended access back to active.
                EstadoAcceso.Suspendido -> EstadoAcceso.Suspendido
                else -> if (porHora(venceEn, ahora)) EstadoAcceso.PorConfirmar
                else actual
            }
    }

    /**
     * Del código HTTP y el error del cuerpo al veredicto.
     */
    fun deHttp(codigo: Int, error: String?): RespuestaAcceso = when {
        codigo == 401 && error == "acceso_vencido" -> RespuestaAcceso.VENCIDO
        codigo == 401 -> RespuestaAcceso.NO_AUTORIZADO
        // Suspension is recognised only through 403 with that exact body error; any other 403
        // means not authorised.
        codigo == 403 && error == "servicio_suspendido" -> RespuestaAcceso.SUSPENDIDO

        // Un 403 sin error de suspensión se trata como no autorizado.
        codigo == 403 -> RespuestaAcceso.NO_AUTORIZADO

        else -> RespuestaAcceso.SIN_RESPUESTA
    }

    /** ¿Ya venció por el reloj? Menos de 1 = no conocido. */
    fun porHora(venceEn: Long, ahora: Long) =
        1L <= venceEn && venceEn <= ahora
}
