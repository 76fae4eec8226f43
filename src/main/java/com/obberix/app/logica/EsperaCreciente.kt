package com.obberix.app.logica

import kotlin.random.Random

/**
 * Genera el tiempo de espera de un ciclo de sondeo: arranca en el mínimo,
 * se duplica por intento hasta un techo y con [reiniciar] vuelve al mínimo.
 *
 * [azar] se inyecta para probarlo de forma repetible.
 */
class EsperaCreciente(
    private val minimo: Long,
    private val maximo: Long,
    private val azar: Random = Random.Default,
) {
    private var actual = minimo

    /** La espera de este intento; crece para el siguiente. Incluye un
     *  desface de ±20 %. El resultado se acota a [minimo; maximo]. */
    fun siguiente(): Long {
        val base = actual
        // The doubling applies from the next attempt on. Example: min 1000, max 8000 gives bases
        // 1000, 2000, 4000, 8000, 8000.
        actual = (actual * 2).coerceAtMost(maximo)
        // With base 1000, the random offset is from -200 to 200; for bases under 5 it truncates to
        // 0 and no randomness is added.
        val desface = (base * 0.2).toLong()
        // Clamping means the minimum can only vary upward and the maximum only downward.
        return (base + if (desface > 0) azar.nextLong(-desface, desface + 1) else 0)
            .coerceIn(minimo, maximo)
    }

    /** Vuelve la espera al mínimo. */
    fun reiniciar() { actual = minimo }
}
