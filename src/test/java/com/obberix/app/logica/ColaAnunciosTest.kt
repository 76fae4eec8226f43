/*
 * Drives ColaAnuncios with a fake engine that records each text and its key ("a1", "a2", … in
 * speaking order) and with a clock read from reloj. Results arrive through alTerminar as id,
 * outcome and delay. Outcomes move through motorListo, agregar, iniciado and terminado. Every item
 * arrives at 100, so delays are reloj minus 100.
 */
package com.obberix.app.logica

import org.junit.Assert.assertEquals
import org.junit.Test

class ColaAnunciosTest {

    private val dichos = mutableListOf<Pair<String, String>>()
    private val reportes = mutableListOf<Triple<Long, String, Long?>>()
    private var reloj = 0L
    private val cola = ColaAnuncios(
        object : ColaAnuncios.Motor {
            override fun hablar(texto: String, clave: String) { dichos += texto to clave }
        },
        { reloj },
    ).apply { alTerminar = { id, r, demora -> reportes += Triple(id, r, demora) } }

    private fun item(id: Long, monto: Long = 1_000, atrasado: Boolean = false, punto: Long = 0, negocio: String? = null) =
        ColaAnuncios.Item(id, "pago $id", monto, atrasado, llegada = 100, puntoId = punto, negocio = negocio)

    @Test
    fun diceUnPagoYReportaCuantoTardoEnSonar() {
        cola.motorListo(true)
        cola.agregar(item(1))
        cola.agregar(item(2, atrasado = true))
        assertEquals(listOf("pago 1" to "a1"), dichos)
        reloj = 1_600
        // The delay is taken when the audio starts: 1,600 − 100 = 1,500. The outcome is "voz" for
        // a normal item and "atrasado" for a late one.
        cola.iniciado("a1")
        cola.terminado("a1", true)
        assertEquals(Triple(1L, "voz", 1_500L), reportes.single())
        // The next one starts only when the first has finished.
        assertEquals("pago 2" to "a2", dichos.last())
        cola.iniciado("a2")
        cola.terminado("a2", true)
        assertEquals(Triple(2L, "atrasado", 1_500L), reportes.last())
    }

    @Test
    fun tresOMasEsperandoSeDicenEnUnSoloResumen() {
        // The items are queued before the engine is ready, so the first motorListo(true) finds
        // four waiting. It speaks one summary under a single key, and its end reports all four
        // ids.
        listOf(1L, 2L, 3L, 4L).forEach { cola.agregar(item(it, negocio = "Tienda")) }
        cola.motorListo(true)
        assertEquals(
            listOf("Tienda: ha recibido cuatro pagos, por cuatro mil pesos en total." to "a1"),
            dichos,
        )
        cola.iniciado("a1")
        cola.terminado("a1", true)
        assertEquals(listOf(1L, 2L, 3L, 4L), reportes.map { it.first })
        // With two businesses in the batch none is named.
        assertEquals(
            "Ha recibido dos pagos, por dos mil pesos en total.",
            ColaAnuncios.resumen(listOf(item(1, negocio = "A"), item(2, negocio = "B"))),
        )
    }

    @Test
    fun conDosEsperandoSeDicenDeAUno() {
        listOf(1L, 2L, 3L).forEach { cola.agregar(item(it)) }
        cola.motorListo(true)
        assertEquals(listOf("pago 1" to "a1"), dichos)
        // The first of three is spoken on its own. pendientes still counts it while it plays.
        assertEquals(3, cola.pendientes)
    }

    @Test
    fun avisosViejosErroresYDescartes() {
        cola.motorListo(true)
        cola.agregar(item(1))
        // Finished without having started: the delay is unknown, so it counts as an error.
        cola.terminado("a1", true)
        assertEquals(Triple(1L, "error", null), reportes.single())

        cola.agregar(item(2))
        cola.agregar(item(3))
        // vaciar returns the item being spoken (2) as well as the waiting one (3).
        assertEquals(setOf(2L, 3L), cola.vaciar().toSet())
        // The discarded audio's callbacks no longer count.
        cola.iniciado("a2")
        cola.terminado("a2", true)
        assertEquals(1, reportes.size)

        cola.motorListo(false)
        cola.agregar(item(4))
        // Item 4 was queued while the engine was down. The next motorListo(false) reports it as an
        // error with no delay and leaves nothing pending.
        cola.motorListo(false)
        assertEquals(Triple(4L, "error", null), reportes.last())
        assertEquals(0, cola.pendientes)
    }

    @Test
    fun quitaDeLaEsperaLosPuntosQueYaNoEstanPermitidos() {
        cola.agregar(item(1, punto = 7))
        cola.agregar(item(2, punto = 8))
        cola.agregar(item(3, punto = 0))
        // The argument is the set of points to keep. Only item 2, at point 8, is dropped and
        // returned. The item with punto 0 stays.
        assertEquals(listOf(2L), cola.quitarPuntos(setOf(7L)))
        assertEquals(2, cola.pendientes)
    }
}
