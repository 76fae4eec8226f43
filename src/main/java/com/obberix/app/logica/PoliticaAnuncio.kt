package com.obberix.app.logica

/**
 * Cálculo puro de cómo anunciar un pago según su antigüedad, medida contra `ahoraServidor`
 * y no contra la hora local del teléfono.
 *
 * Sin Android, sin estado, sin I/O: misma entrada → misma salida.
 */
object PoliticaAnuncio {

    /** Hasta esta antigüedad el pago se anuncia normal. */
    const val RECIENTE_MS = 10L * 60 * 1000

    /** Hasta esta antigüedad el pago se anuncia como atrasado; pasada esta, como viejo. */
    const val ATRASADO_HASTA_MS = 60L * 60 * 1000

    /** Umbral de pagos a partir del cual se resume el anuncio. */
    const val RESUMIR_DESDE = 3

    /**
     * Age is measured against the server clock, so a skewed phone clock does not change the
     * result.
     */
    fun decidir(momentoPago: Long, ahoraServidor: Long): Anuncio {
        val edad = ahoraServidor - momentoPago
        return when {
            // Una antigüedad negativa también cae en NORMAL.
            edad <= RECIENTE_MS -> Anuncio.NORMAL
            // The bounds are inclusive: exactly 10 minutes is NORMAL, one millisecond more is
            // ATRASADO, and anything over 60 minutes is VIEJO.
            edad <= ATRASADO_HASTA_MS -> Anuncio.ATRASADO
            else -> Anuncio.VIEJO
        }
    }
}
