package com.obberix.app.viewmodel

import com.obberix.app.model.ResumenMes
import com.obberix.app.network.ApiObberix
import java.time.LocalDate
import java.time.YearMonth

/** Pagos del mes desde el día 1 hasta `hasta` y, si se puede obtener,
 *  el resumen del mes anterior. */
internal suspend fun MainViewModel.cargarMmDatos(token: String, month: YearMonth, hasta: LocalDate): Pair<ApiObberix.DiaConPagos, ResumenMes?> {
    // Both ends are inclusive ISO dates; a hasta before day 1 is passed through unchecked.
    val det = api.pagosEntre(token, month.atDay(1).toString(), hasta.toString())
    val anterior = try {
        // For January, minusMonths(1) rolls back to December of the previous year.
        api.resumenMes(token, month.minusMonths(1).toString())
    } catch (_: Throwable) {
        null // cualquier error: sin resumen del mes anterior, no bloquea
    }
    return det to anterior
}
