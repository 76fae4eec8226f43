package com.obberix.app.logica

/** Participación de un banco sobre el total del mes. */
data class BancoMes(
    val clave: String,
    val pct: Int,
    val total: Long
)
