/*
 * Turns four contact flags into a go/no-go flag and a list of what is missing.
 */
package com.obberix.app.logica

data class EstadoContacto(
    val yo: Boolean,
    val okNombre: Boolean,
    val okCelular: Boolean,
    val autoriza: Boolean,
) {
    val puede: Boolean get() = yo || (okNombre && okCelular && autoriza)
    val falta: List<String>
        get() = if (yo) emptyList() else buildList {
            if (!okNombre) add("nombre completo")
            if (!okCelular) add("celular")
            if (!autoriza) add("marcar la autorización")
        }
}
