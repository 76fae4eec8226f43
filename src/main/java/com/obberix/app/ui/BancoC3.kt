package com.obberix.app.ui

/** Bancos para abonar vía cuenta C³. */
private data class BancoC3(
    val id: String, val nombre: String, val detalle: String, val modo: String, val logo: Int, val recomendado: Boolean
)
