package com.obberix.app.model

/**
 * Un filtro de correo: remitente ([de]) y, opcionalmente, [asunto] y
 * [palabras].
 */
data class FiltroCorreo(
    val de: String,
    val asunto: String?,
    val palabras: String?,
)
