package com.obberix.app.logica

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TurnosTest {

    @Test
    fun soloElUltimoTurnoSigueVigente() {
        val turnos = Turnos()
        // Each call to nuevo makes every earlier turn stale.
        val primero = turnos.nuevo()
        assertTrue(turnos.vigente(primero))
        val segundo = turnos.nuevo()
        assertFalse(turnos.vigente(primero))
        assertTrue(turnos.vigente(segundo))
        // A stored 0 (no request yet) is never current once a turn exists.
        assertFalse(turnos.vigente(0))
    }
}
