package com.obberix.app.logica

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Rango de fechas (ambos extremos incluidos): tope de 94 dias y no permite
 * fechas futuras.
 */
data class Rango(val desde: LocalDate, val hasta: LocalDate) {
    /**
     * Both ends count, e.g. the 1st to the 3rd is 3 days.
     */
    val dias: Long get() = ChronoUnit.DAYS.between(desde, hasta) + 1

    companion object {
        const val MAX_DIAS: Long = 93 // dias entre desde y hasta; 94 contando ambos extremos

        fun hoy(hoy: LocalDate) = Rango(hoy, hoy)
        /**
         * minusDays(6) plus today gives 7 days inclusive.
         */
        fun ultimos7(hoy: LocalDate) = Rango(hoy.minusDays(6), hoy)
        fun esteMes(hoy: LocalDate) = Rango(hoy.withDayOfMonth(1), hoy)

        /** Razon por la que el rango no es consultable, o null si lo es. */
        fun problema(desde: LocalDate?, hasta: LocalDate?, hoy: LocalDate): String? = when {
            // The checks run in order, so only the first problem found is reported.
            desde == null || hasta == null -> "Escoja la fecha inicial y la fecha final."
            desde.isAfter(hasta) -> "La fecha inicial debe ser igual o anterior a la final."
            hasta.isAfter(hoy) -> "La fecha final no puede ser después de hoy."
            // The limit is checked on the plain day difference, so 93 is allowed and 94 (95 days
            // inclusive) is rejected.
            ChronoUnit.DAYS.between(desde, hasta) > MAX_DIAS ->
                "El rango puede ser de máximo 94 días (unos 3 meses). Escoja fechas más cercanas."
            else -> null
        }
    }
}
