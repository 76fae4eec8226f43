/*
 * Immutable value that pairs a file path with its byte count and SHA-256 text.
 */
package com.obberix.app.logica

data class ArchivoVoz(
    val ruta: String,
    val bytes: Long,
    val sha256: String,
)
