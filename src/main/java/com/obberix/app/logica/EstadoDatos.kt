/*
 * Combines five field flags into a go/no-go flag and an ordered list of missing fields.
 */
package com.obberix.app.logica

data class EstadoDatos(
    val okNombre: Boolean,
    val okCiudad: Boolean,
    val okDireccion: Boolean,
    val okTipo: Boolean,
    val okOtro: Boolean,
) {
    val okDonde: Boolean get() = okCiudad && okDireccion
    val okTipoCompleto: Boolean get() = okTipo && okOtro
    val puede: Boolean get() = okNombre && okDonde && okTipoCompleto
    val falta: List<String>
        get() = buildList {
            if (!okNombre) add("nombre")
            if (!okCiudad) add("ciudad")
            if (!okDireccion) add("dirección")
            // okOtro is checked only when okTipo holds, so with both false only "tipo de negocio"
            // is added.
            if (!okTipo) add("tipo de negocio") else if (!okOtro) add("cuál tipo de negocio")
        }
}
