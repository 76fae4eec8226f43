/*
 * Checks MiMes.calcular, which turns one month of Pago rows, an optional previous-month
 * ResumenMes, the month, today's date, business id-name pairs, a list of bank codes and an
 * optional chosen day into a single report. The report holds per-day bars, hour and weekday peaks,
 * bank shares, client and business totals, and a comparison with the previous month. Each test
 * builds payments with the pago helper, makes one calcular call and checks the fields that call
 * must produce. The last test checks MiMes.redondo on its own.
 */
package com.obberix.app.logica

import com.obberix.app.model.Pago
import com.obberix.app.model.Resumen
import com.obberix.app.model.ResumenMes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.time.YearMonth

class MiMesTest {

    /**
     * Only value, date, time, payer, channel and business id matter to these tests; the id and the
     * other long field are left at 0.
     */
    private fun pago(valor: Long, fecha: String, hora: String, pagador: String, canal: String?, punto: Long = 0) =
        Pago(0, valor, fecha, hora, pagador, canal, 0L, puntoId = punto)

    @Test
    fun agrupaUnMesPasadoPorDiaHoraBancoClienteYNegocio() {
        // 2026-03-02 is a Monday, 2026-03-10 a Tuesday.
        val pagos = listOf(
            pago(1_000, "2026-03-02", "09:30", "JUAN  PÉREZ", null, punto = 1),
            pago(1_000, "2026-03-02", "09:50", "juan pérez", "Bancolombia ahorros", punto = 1),
            pago(1_000, "2026-03-10", "15:00", " ", "BBVA", punto = 2),
        )
        // March 2026 seen from 10 May 2026 is a past month; the null last argument means no day
        // was chosen.
        val c = MiMes.calcular(
            pagos, null, YearMonth.of(2026, 3), LocalDate.of(2026, 5, 10),
            listOf(1L to "Centro", 2L to "Norte"), listOf("bbva", "nequi"), null,
        )
        assertFalse(c.esActual)
        // In a past month the range runs to the month's last day, 31 for March.
        assertEquals(31, c.hastaDia)
        assertEquals(3_000L, c.total)
        // porDia is indexed by day minus one: day 2 holds both 1 000 payments at 09:30 and 09:50.
        assertEquals(DiaMes(2, 2_000, 2), c.porDia[1])
        assertEquals(DiaMes(10, 1_000, 1), c.porDia[9])
        // The average divides the 3 000 total by the 2 days that had payments, not by 31.
        assertEquals(1_500.0, c.promedio, 0.0)
        // Without a chosen day a past month shows the last day with payments, not the biggest one.
        assertEquals(10, c.diaSel)
        // Hour 9 has two payments against one at hour 15.
        assertEquals(9, c.horaTop)
        // Fixed bank order; the last bank completes 100 %.
        assertEquals(
            listOf(BancoMes("nequi", 33, 1_000), BancoMes("bancolombia", 33, 1_000), BancoMes("bbva", 34, 1_000)),
            c.bancos,
        )
        // The input order bbva, nequi comes back as nequi, bbva, matching the order of c.bancos.
        assertEquals(listOf("nequi", "bbva"), c.bancosCuenta)
        // The two spellings of Juan Pérez merge into one title-cased client, and a blank payer is
        // listed as "Pago recibido".
        assertEquals(
            listOf(ClienteMes("Juan Pérez", 2, 2_000), ClienteMes("Pago recibido", 1, 1_000)),
            c.clientes,
        )
        // Totals are grouped by puntoId and named from the id-name pairs; the last field is null
        // because no previous month was passed.
        assertEquals(
            listOf(NegocioMes(1, "Centro", 2_000, 2, null), NegocioMes(2, "Norte", 1_000, 1, null)),
            c.negocios,
        )
        // Both flags are true here, and both are false in the next test, which has one business
        // and one bank.
        assertTrue(c.verNegocios && c.verBancos)
        // Monday averages its one day with payments; Tuesday has 1 000.
        assertEquals(listOf(2_000.0, 1_000.0, 0.0, 0.0, 0.0, 0.0, 0.0), c.semana)
        assertEquals(0, c.semTop)
        // With no previous summary there is nothing to compare, so the percentage stays 0.
        assertFalse(c.hayPrev)
        assertEquals(0, c.pct)
    }

    @Test
    fun elMesEnCursoSeComparaConElAnteriorHastaHoy() {
        // April holds 1 000 on day 5, of which 800 in one payment belong to business 1, and 9 000
        // on day 20.
        val prev = ResumenMes(
            listOf(
                Resumen("2026-04-05", 1_000, 1, mapOf(1L to (800L to 1))),
                Resumen("2026-04-20", 9_000, 3),
            ),
            10_000, 4, emptyList(),
        )
        val pagos = listOf(pago(1_500, "2026-05-03", "10:00", "Ana", null, punto = 1))
        val mes = YearMonth.of(2026, 5)
        val hoy = LocalDate.of(2026, 5, 10)
        val c = MiMes.calcular(pagos, prev, mes, hoy, listOf(1L to "Centro"), listOf("nequi"), null)
        assertTrue(c.esActual)
        // In the current month the range stops at today's day, 10.
        assertEquals(10, c.hastaDia)
        // Only April 1..10 counts against May 1..10.
        assertTrue(c.hayPrev)
        assertEquals(1_000L, c.totalAnt)
        // (1 500 − 1 000) / 1 000 gives a 50 % rise.
        assertEquals(50, c.pct)
        assertTrue(c.sube)
        // The previous business total comes from the per-business map of April 5.
        assertEquals(800L, c.negocios.single().totalAnt)
        assertFalse(c.verNegocios || c.verBancos)
        // In the current month, with no chosen day, today's day 10 is used and not day 3, the last
        // day with payments.
        assertEquals(10, c.diaSel)
        // A chosen day beyond today, or 0, is kept within 1..today.
        assertEquals(10, MiMes.calcular(pagos, prev, mes, hoy, emptyList(), emptyList(), 25).diaSel)
        assertEquals(1, MiMes.calcular(pagos, prev, mes, hoy, emptyList(), emptyList(), 0).diaSel)
    }

    @Test
    fun unDiaOUnaHoraIlegiblesSoloCuentanEnElTotal() {
        // Neither the date nor the time can be parsed.
        val pagos = listOf(pago(700, "2026-03-xx", "--", "Ana", null))
        val c = MiMes.calcular(pagos, null, YearMonth.of(2026, 3), LocalDate.of(2026, 5, 10), emptyList(), emptyList(), null)
        assertEquals(700L, c.total)
        assertEquals(0, c.porDia.sumOf { it.n })
        assertEquals(0, c.horas.sumOf { it.second })
        // No day with payments: the bars scale to 1, the average is 0 and the peaks fall to their first slot.
        assertEquals(1L, c.maxDia)
        assertEquals(0.0, c.promedio, 0.0)
        // The first hour slot is 6, so the hour range starts there.
        assertEquals(6, c.horaTop)
        assertEquals(0, c.semTop)
    }

    @Test
    fun redondeaALaCentenaMasCercana() {
        // 1 250 lies halfway between two hundreds and goes up; 1 249 goes down.
        assertEquals(1_300L, MiMes.redondo(1_250.0))
        assertEquals(1_200L, MiMes.redondo(1_249.0))
    }
}
