package com.obberix.app.logica

/**
 * Identidad de una voz de Obberix: su id, nombre, descripción, género y los archivos que la forman.
 */
data class VozObberix(
    val id: String,
    val nombre: String,
    val descripcion: String,
    val genero: String,
    val modelo: ArchivoVoz,
    val config: ArchivoVoz,
    val probar: ArchivoVoz      // la frase de prueba, en su propia voz
) {
    /** Tamaño aproximado en megas (modelo + config, redondeado). */
    val megas: Int get() = ((modelo.bytes + config.bytes + 500_000L) / 1_000_000L).toInt()

    // El nombre seguido del género en minúsculas, p. ej. "Nombre (género)".
    val nombreConGenero get() = "$nombre (${genero.lowercase()})"
}
