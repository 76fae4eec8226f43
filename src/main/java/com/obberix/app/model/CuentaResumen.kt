/*
 * Summarises a client account from JSON and returns null when no object is given; the flags and
 * photo version fall back to false and zero when their keys are absent.
 */
package com.obberix.app.model

import org.json.JSONObject

data class CuentaResumen(
    val idCliente: String?,
    val nombre: String?,
    val tieneFoto: Boolean,
    val fotoVersion: Int,
    val telefono: String? = null,
    val correo: String? = null,
    // Si hay términos pendientes de aceptar.
    val terminosPendientes: Boolean = false
) {
    companion object {
        fun desdeJson(j: JSONObject?): CuentaResumen? {
            j ?: return null
            // The arguments are positional, so their order must follow the constructor's
            // parameters.
            return CuentaResumen(
                j.textoOpcional("idCliente"), j.textoOpcional("nombre"),
                j.optBoolean("tieneFoto"), j.optInt("fotoVersion"),
                j.textoOpcional("telefono"), j.textoOpcional("correo"),
                j.optBoolean("terminosPendientes")
            )
        }
    }
}
