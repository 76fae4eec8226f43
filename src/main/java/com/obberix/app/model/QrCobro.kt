package com.obberix.app.model

/**
 * Lo que se obtiene al escanear un código para cobrar: la ruta, el banco, la
 * vitrina y su llave, el titular si lo hay y [contenido], el texto crudo del QR.
 */
data class QrCobro(
    val ruta: String,
    val banco: String,
    val nombre: String,
    val llave: String,
    val titular: String?,
    val contenido: String,
)
