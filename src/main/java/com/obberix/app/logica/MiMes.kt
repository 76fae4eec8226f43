package com.obberix.app.logica

import com.obberix.app.model.Pago
import com.obberix.app.model.ResumenMes
import com.obberix.app.util.Formato
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth

/**
 * Cálculo puro del informe "Mi mes". Transforma los pagos del mes y el resumen del mes
 * anterior, más el contexto de la cuenta, en los números que el informe pinta.
 * Sin Android, sin I/O, sin estado: misma entrada → mismo [CalculoMes].
 */
object MiMes {

    /** Bancos en orden fijo; el orden no depende del monto. */
    private val BANCOS = listOf("nequi", "bancolombia", "bbva", "rappi")

    /** Delta redondeado vs periodo anterior; 0 si no hay base. */
    fun pct(cur: Long, ant: Long): Int =
        if (ant == 0L) 0 else Math.round((cur - ant).toDouble() / ant * 100).toInt()

    /**
     * Takes the day from the last two characters of fecha. An unreadable day gives 0, which
     * matches no day in 1..diasMes, so that payment counts in total but in no DiaMes.
     */
    private fun Pago.dia(): Int = fecha.takeLast(2).toIntOrNull() ?: 0
    /**
     * An unreadable hour gives -1, which falls outside the 6..20 range and so never counts toward
     * any hour.
     */
    private fun Pago.hora(): Int = hora.substringBefore(":").toIntOrNull() ?: -1

    fun calcular(
        pagos: List<Pago>,
        prev: ResumenMes?,
        mes: YearMonth,
        hoy: LocalDate,
        negocios: List<Pair<Long, String>>,
        bancosCuenta: List<String>,
        diaSel: Int?,
    ): CalculoMes {
        val viewingCurrent = mes == YearMonth.from(hoy)
        val diasMes = mes.lengthOfMonth()
        // For the current month the cut-off is today, so comparisons only use days that have
        // already passed.
        val diaCorte = if (viewingCurrent) hoy.dayOfMonth else diasMes
        val total = pagos.sumOf { it.valor }

        // Días del mes anterior hasta el mismo día de corte; claves sin día legible quedan fuera.
        val prevT = prev?.let { p -> p.dias.filter { (it.clave.takeLast(2).toIntOrNull() ?: 99) <= diaCorte } }
        val hasPrev = !prevT.isNullOrEmpty()
        val prevCorte = prevT?.sumOf { it.total } ?: 0L

        val dias = (1..diasMes).map { d ->
            val pd = pagos.filter { it.dia() == d }
            DiaMes(d, pd.sumOf { it.valor }, pd.size)
        }
        // At least 1, so a month with no payments never divides by zero when scaling the bars.
        val max = dias.maxOf { it.total }.coerceAtLeast(1)
        val activos = dias.filter { it.n > 0 }
        val promDias = if (activos.isEmpty()) 0.0 else total.toDouble() / activos.size
        // This is the last day that had payments, not the day with the highest total.
        val mejor: DiaMes? = activos.lastOrNull()
        val seleccion = diaSel ?: if (viewingCurrent) diaCorte else mejor?.d ?: diaCorte
        // Keeps the selected day within 1..diaCorte, so a future day or 0 is never highlighted.
        val diaBarra = seleccion.coerceAtMost(diaCorte).coerceAtLeast(1)

        val horas = (6..20).map { h -> h to pagos.count { it.hora() == h } }
        // With ties maxBy keeps the earliest hour. With no payments between 6 and 20 the peak is
        // 6.
        val pico = horas.maxBy { it.second }.first

        // Mezcla por banco (orden [BANCOS]); el último banco completa el 100 %.
        val porBanco = mutableMapOf<String, Long>()
        for (p in pagos) porBanco[p.banco] = (porBanco[p.banco] ?: 0L) + p.valor
        val activosBanco = BANCOS.filter { (porBanco[it] ?: 0L) > 0 }
        var acum = 0
        val bancos = activosBanco.mapIndexed { i, b ->
            val pct = if (i == activosBanco.lastIndex) 100 - acum
            else Math.round(((porBanco[b] ?: 0L).toDouble() / total.coerceAtLeast(1)) * 100).toInt()
            acum += pct
            BancoMes(b, pct, porBanco[b] ?: 0L)
        }

        val pn = negocios.map { (id, nombre) ->
            val pd = pagos.filter { it.puntoId == id }
            NegocioMes(
                id, nombre, pd.sumOf { it.valor }, pd.size,
                if (hasPrev) prevT!!.sumOf { it.puntos[id]?.first ?: 0L } else null,
            )
        }

        // Payers whose formatted name is blank are grouped together under the "Pago recibido"
        // label.
        val clientes = pagos.groupBy { Formato.nombrePropio(it.pagador).ifBlank { "Pago recibido" } }
            .map { (n, gp) -> ClienteMes(n, gp.size, gp.sumOf { it.valor }) }
            .sortedWith(compareByDescending<ClienteMes> { it.n }.thenByDescending { it.total })
            .take(5)

        // Valor medio por día de la semana (0 = lunes … 6 = domingo), contando solo los días
        // transcurridos que tuvieron pagos.
        val semTot = DoubleArray(7)
        val semCnt = IntArray(7)
        for (d in dias) {
            if (d.d <= diaCorte && d.n > 0) {
                // DayOfWeek.value runs from 1 (Monday) to 7, so w runs from 0 to 6.
                val w = (mes.atDay(d.d).dayOfWeek.value - DayOfWeek.MONDAY.value)
                semTot[w] += d.total.toDouble()
                semCnt[w]++
            }
        }
        val semData = (0..6).map { s -> if (semCnt[s] > 0) semTot[s] / semCnt[s] else 0.0 }
        // With ties the earliest day wins. With no data every value is 0.0 and the index is 0
        // (Monday).
        val mejorDow = semData.indexOf(semData.max())

        return CalculoMes(
            mes, viewingCurrent, diasMes, diaCorte, total, pagos.size, hasPrev, prevCorte,
            pct(total, prevT?.sumOf { it.total } ?: 0L),
            dias, max, promDias, diaBarra, horas, pico, bancos,
            bancosCuenta.size > 1 || bancos.size > 1, pn.size > 1, pn,
            clientes, semData, mejorDow,
            pagos.sortedByDescending { it.valor }.take(5),
            BANCOS.filter { it in bancosCuenta },
        )
    }

    /**
     * Rounds to the nearest hundred: 1250 → 1300, 1249 → 1200.
     */
    fun redondo(v: Double) = Math.round(v / 100) * 100
}
