package com.obberix.app.model

/** Total y cantidad agrupados bajo una clave. */
data class Resumen(
    val clave: String,
    val total: Long,
    val cantidad: Int,
    val puntos: Map<Long, Pair<Long, Int>> = emptyMap()
)
