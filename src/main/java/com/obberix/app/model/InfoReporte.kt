package com.obberix.app.model

/** Resumen de un reporte de pagos. */
data class InfoReporte(
    val total: Long,
    val cantidad: Int,
    val corte: String?,
    val archivo: String? = null,
)
