package com.obberix.app.model

/**
 * A profile may lack every identifying field; "sinCuenta" is always set.
 */
data class ClientePerfil(
    val idCliente: String?,
    val nombre: String?,
    val documento: String?,
    val telefono: String?,
    val correo: String?,
    val sinCuenta: Boolean,
    val tieneFoto: Boolean = false,           // indica si hay foto de perfil
    val fotoVersion: Int = 0,                 // versión de la foto
    val codigoRecomendar: String? = null,
    val desde: String? = null
)
