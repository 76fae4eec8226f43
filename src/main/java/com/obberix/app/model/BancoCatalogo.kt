package com.obberix.app.model

/** Un banco que se puede conectar — una fila del catálogo del servidor. */
data class BancoCatalogo(
    val id: String,
    val nombre: String,
    val medios: List<String>,
    val pideCuenta: Boolean,         // ¿hay que pedirle la cuenta al usuario?
    val filtro: FiltroCorreo,        // el filtro del buzón de correo
    val remitentes: List<String> = emptyList(),   // los remitentes que identifican el SMS
)
