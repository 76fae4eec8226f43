/*
 * Checks EsperaCreciente's delays: they double from the minimum up to the ceiling, take random
 * jitter and restart at the minimum after reiniciar.
 */
package com.obberix.app.logica

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class EsperaCrecienteTest {

    @Test
    fun seDuplicaHastaElTechoConDesfaceYVuelveAlMinimo() {
        // The fixed seed makes the jitter repeatable between runs.
        val espera = EsperaCreciente(1_000, 8_000, Random(7))
        // Base 1000, 2000, 4000, 8000, 8000, each ±20 % and kept within [1000; 8000].
        val rangos = listOf(1_000L..1_200L, 1_600L..2_400L, 3_200L..4_800L, 6_400L..8_000L, 6_400L..8_000L)
        for (r in rangos) {
            val e = espera.siguiente()
            assertTrue("$e en $r", e in r)
        }
        espera.reiniciar()
        assertTrue(espera.siguiente() in 1_000L..1_200L)
    }

    @Test
    fun basesChicasNoLlevanDesface() {
        // With bases of 1, 2 and 4 the delays come out exact.
        val espera = EsperaCreciente(1, 4)
        assertEquals(listOf(1L, 2L, 4L, 4L), List(4) { espera.siguiente() })
    }
}
