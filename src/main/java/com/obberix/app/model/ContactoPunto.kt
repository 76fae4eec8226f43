package com.obberix.app.model

import org.json.JSONObject

/** La persona que atiende un punto cuando no es el propietario. */
data class ContactoPunto(
    val nombre: String?,
    val telefono: String?,
    val correo: String?,
) {
    companion object {
        /** null si el JSON no trae el bloque. */
        fun desdeJson(j: JSONObject?): ContactoPunto? = j?.let {
            ContactoPunto(it.textoOpcional("nombre"), it.textoOpcional("telefono"), it.textoOpcional("correo"))
        }
    }
}
