package com.obberix.app.ui

/** Estado de una tarjeta con su rango de fechas, días y porcentaje. */
data class EstadoTarjeta(
    val etiqueta: String,   // texto principal
    val color: String,      // "rojo" marca la tarjeta como vencida
    val desde: String? = null,
    val hasta: String? = null,
    val dias: Int? = null,
    val pct: Int = 0,
) {
    /**
     * Only the exact lowercase "rojo" counts as expired; any other color string does not.
     */
    val vencido get() = color == "rojo"
}
