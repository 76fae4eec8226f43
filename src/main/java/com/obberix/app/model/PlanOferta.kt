package com.obberix.app.model

/**
 * Un plan ofrecido, con su precio y el número de dispositivos que admite.
 */
data class PlanOferta(
    val id: String,
    val nombre: String,
    val precio: Long,
    val dispositivos: Int,
    /** A quién va dirigido el plan. */
    val para: String,
)
