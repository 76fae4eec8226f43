package com.obberix.app.ui

/** Borrador de edición. */
internal data class EdicionNg(
    val nombre: String = "",
    val ciudad: String = "",
    val direccion: String = "",
    val barrio: String = "",
    val tipo: String? = null,
    val tipoOtro: String = "",
    val yo: Boolean = true,
    val cnom: String = "",
    val ccel: String = "",
    val aut: Boolean = false,
    val voz: String = "",
)
