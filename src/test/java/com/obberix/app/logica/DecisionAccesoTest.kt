/*
 * Checks DecisionAcceso in two steps. deHttp turns a status code and an error code into a
 * RespuestaAcceso. conRespuesta turns the current EstadoAcceso, that answer, a time value and the
 * current time into the next state.
 */
package com.obberix.app.logica

import org.junit.Assert.assertEquals
import org.junit.Test

class DecisionAccesoTest {

    @Test
    fun laRespuestaHttpDaElVeredicto() {
        assertEquals(RespuestaAcceso.VENCIDO, DecisionAcceso.deHttp(401, "acceso_vencido"))
        assertEquals(RespuestaAcceso.NO_AUTORIZADO, DecisionAcceso.deHttp(401, null))
        assertEquals(RespuestaAcceso.SUSPENDIDO, DecisionAcceso.deHttp(403, "servicio_suspendido"))
        // The error code counts only with its own status: "acceso_vencido" under 403 is plain
        // NO_AUTORIZADO.
        assertEquals(RespuestaAcceso.NO_AUTORIZADO, DecisionAcceso.deHttp(403, "acceso_vencido"))
        // A 503 is SIN_RESPUESTA whatever the body says.
        assertEquals(RespuestaAcceso.SIN_RESPUESTA, DecisionAcceso.deHttp(503, "servicio_suspendido"))
    }

    @Test
    fun proximoEstadoSegunRespuestaYReloj() {
        val ahora = 1_000L
        val activo = EstadoAcceso.Activo
        // The third argument is compared with ahora: 0 here gives Activo, while ahora itself
        // (1,000) on the next line gives PorConfirmar.
        assertEquals(activo, DecisionAcceso.conRespuesta(EstadoAcceso.PorConfirmar, RespuestaAcceso.VIGENTE, 0, ahora))
        // Valid by the server but already past expiry by the clock: left to confirm.
        assertEquals(EstadoAcceso.PorConfirmar, DecisionAcceso.conRespuesta(activo, RespuestaAcceso.VIGENTE, ahora, ahora))
        assertEquals(EstadoAcceso.Terminado(true), DecisionAcceso.conRespuesta(activo, RespuestaAcceso.VENCIDO, 0, ahora))
        assertEquals(EstadoAcceso.Terminado(false), DecisionAcceso.conRespuesta(activo, RespuestaAcceso.NO_AUTORIZADO, 0, ahora))
        assertEquals(EstadoAcceso.Suspendido, DecisionAcceso.conRespuesta(activo, RespuestaAcceso.SUSPENDIDO, 0, ahora))
    }

    @Test
    fun sinRespuestaNoDevuelveElAccesoNiLoCorta() {
        val sin = RespuestaAcceso.SIN_RESPUESTA
        val terminado = EstadoAcceso.Terminado(true)
        assertEquals(terminado, DecisionAcceso.conRespuesta(terminado, sin, 0, 1_000))
        assertEquals(EstadoAcceso.Suspendido, DecisionAcceso.conRespuesta(EstadoAcceso.Suspendido, sin, 500, 1_000))
        // With no answer, Activo holds while the third value (2,000) is past ahora. At 500 it
        // drops to PorConfirmar.
        assertEquals(EstadoAcceso.Activo, DecisionAcceso.conRespuesta(EstadoAcceso.Activo, sin, 2_000, 1_000))
        assertEquals(EstadoAcceso.PorConfirmar, DecisionAcceso.conRespuesta(EstadoAcceso.Activo, sin, 500, 1_000))
    }
}
