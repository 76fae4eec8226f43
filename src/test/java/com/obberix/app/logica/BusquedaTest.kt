package com.obberix.app.logica

import com.obberix.app.model.Pago
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class BusquedaTest {

    private fun pago(id: Long, valor: Long, pagador: String) =
        Pago(id, valor, "2026-05-15", "10:00", pagador, null, 0L)

    @Test
    fun filtraPorNombreSinAcentosNiMayusculasEnSuOrden() {
        val pagos = listOf(
            pago(1, 20_000, "JOSÉ  PÉREZ"),
            pago(2, 5_000, "Ana Gómez"),
            pago(3, 7_000, "maría josé lópez"),
        )
        // The query is trimmed and matched without accents or case, and the original order is
        // kept. Payer 1 matches despite its double space; payer 3 matches in lowercase in the
        // middle of the name.
        assertEquals(listOf(1L, 3L), Busqueda.filtrar(pagos, "  Jose ").map { it.id })
        // Nothing to search (only spaces) gives back the same list.
        assertSame(pagos, Busqueda.filtrar(pagos, " \u00a0 "))
    }

    @Test
    fun losDigitosDeLaBusquedaSeBuscanEnElValor() {
        // "50" is found among the digits of 15000.
        assertTrue(Busqueda.coincide("Ana", 15_000, "50"))
        // Digits are pulled from anywhere in the query, even when the name does not match.
        assertTrue(Busqueda.coincide("Ana", 15_000, "juan 50"))
        // 7 is not among the digits of 15000, and the name does not match either.
        assertFalse(Busqueda.coincide("Ana", 15_000, "juan 7"))
        assertFalse(Busqueda.coincide("Ana", 15_000, "juan"))
        // Spaces, including the no-break space, are collapsed before matching.
        assertTrue(Busqueda.coincide("MARÍA LÓPEZ", 1, "maria\u00a0 lopez"))
    }
}
