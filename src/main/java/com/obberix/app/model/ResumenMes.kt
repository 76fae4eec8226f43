package com.obberix.app.model

/** Resumen de un mes, día por día. */
data class ResumenMes(
    val dias: List<Resumen>,
    val total: Long,
    val cantidad: Int,
    val puntos: List<TotalPunto>
)
