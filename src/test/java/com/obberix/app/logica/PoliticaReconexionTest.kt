/*
 * Checks PoliticaReconexion, which maps a failed connection's HTTP code, or a socket's close code,
 * to either checking access or retrying after a wait taken from a shared EsperaCreciente.
 */
package com.obberix.app.logica

import com.obberix.app.logica.PoliticaReconexion.Accion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class PoliticaReconexionTest {

    /**
     * The cast throws if the action is not Reintentar, which fails the test.
     */
    private fun espera(a: Accion) = (a as Accion.Reintentar).esperaMs

    @Test
    fun unRechazoRevisaElAccesoSinGastarLaEspera() {
        // Base 5 000 ms and cap 300 000 ms; the seeded Random makes the jitter repeat from run to
        // run.
        val e = EsperaCreciente(5_000, 300_000, Random(3))
        assertEquals(Accion.RevisarAcceso, PoliticaReconexion.alFallar(401, e))
        assertEquals(Accion.RevisarAcceso, PoliticaReconexion.alFallar(403, e))
        // The first retry still gets the shortest wait.
        assertTrue(espera(PoliticaReconexion.alFallar(null, e)) in 5_000L..6_000L)
        // The second wait falls in 10 000 ± 20 %, so each retry doubles the base wait.
        assertTrue(espera(PoliticaReconexion.alFallar(500, e)) in 8_000L..12_000L)
    }

    @Test
    fun alCerrarSolo4003RevisaElAcceso() {
        val e = EsperaCreciente(5_000, 300_000, Random(3))
        // Close code 4003 is the only one in these tests that leads to checking access.
        assertEquals(Accion.RevisarAcceso, PoliticaReconexion.alCerrar(4003, e))
        // A normal close also retries, with a growing wait.
        assertTrue(espera(PoliticaReconexion.alCerrar(1000, e)) in 5_000L..6_000L)
        assertTrue(espera(PoliticaReconexion.alCerrar(1006, e)) in 8_000L..12_000L)
    }
}
