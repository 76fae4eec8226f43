package com.obberix.app.model

/**
 * Solicitud de cambio de plan del negocio. [plan] llega como texto.
 */
data class SolicitudPlan(
    val plan: String,
    val nombrePlan: String,
    val precio: Long,
    val dispositivos: Int,
    /** true si sube de plan. */
    val sube: Boolean,
    /** null si el servidor no lo emite. */
    val aplicaDesde: String? = null,
)
