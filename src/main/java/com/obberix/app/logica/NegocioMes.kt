package com.obberix.app.logica

/** Totales del mes de un negocio; [totalAnt] es null si no hay datos del mes anterior. */
data class NegocioMes(val id: Long, val nombre: String, val total: Long, val n: Int, val totalAnt: Long?)
