package com.obberix.app.logica

/**
 * Un sonido para cuando cae un pago.
 *
 * [entraVozMs] es dónde entra la voz que dice el monto.
 */
data class SonidoDePago(
    val id: String,
    val nombre: String,
    val descripcion: String,
    val entraVozMs: Long,
)
