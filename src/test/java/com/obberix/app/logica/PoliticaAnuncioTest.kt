/*
 * Checks PoliticaAnuncio.decidir, which takes a payment time and the server's current time, both
 * in milliseconds, and picks how the payment is announced.
 */
package com.obberix.app.logica

import org.junit.Assert.assertEquals
import org.junit.Test

class PoliticaAnuncioTest {

    @Test
    fun laEdadContraLaHoraDelServidorDecideComoSeAnuncia() {
        val ahora = 1_000_000_000L
        val min = 60_000L
        assertEquals(Anuncio.NORMAL, PoliticaAnuncio.decidir(ahora - 10 * min, ahora))
        // Up to exactly 10 minutes old is normal and one millisecond more is late; up to exactly
        // 60 minutes is still late, and past that it is old.
        assertEquals(Anuncio.ATRASADO, PoliticaAnuncio.decidir(ahora - 10 * min - 1, ahora))
        assertEquals(Anuncio.ATRASADO, PoliticaAnuncio.decidir(ahora - 60 * min, ahora))
        assertEquals(Anuncio.VIEJO, PoliticaAnuncio.decidir(ahora - 60 * min - 1, ahora))
        // A payment stamped after the server's now (skewed clock) is still normal.
        assertEquals(Anuncio.NORMAL, PoliticaAnuncio.decidir(ahora + min, ahora))
    }
}
