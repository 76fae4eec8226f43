/*
 * Models one message and parses it from JSON, where only "id" is required, since getLong throws
 * when it is absent or cannot be read as a number.
 */
package com.obberix.app.model

import org.json.JSONObject

data class MensajeSp(
    val id: Long,
    val tipo: String,          // por defecto "novedad"
    val importante: Boolean,
    val titulo: String,
    val parrafos: List<String>,
    val resumen: String,
    val boton: String?,
    val accion: String?,
    val soloDuenos: Boolean,
    val desde: String,
    val leido: Boolean
) {
    companion object {
        fun desdeJson(j: JSONObject): MensajeSp {
            val parr = j.optJSONArray("parrafos")
            // Missing text keys become empty strings and missing flags false, "tipo" defaults to
            // "novedad", an absent "parrafos" array gives an empty list, and boton and accion may
            // be null.
            return MensajeSp(
                id = j.getLong("id"),
                tipo = j.optString("tipo", "novedad"),
                importante = j.optBoolean("importante"),
                titulo = j.optString("titulo"),
                parrafos = if (parr == null) emptyList()
                           else (0 until parr.length()).map { parr.optString(it) },
                resumen = j.optString("resumen"),
                boton = j.textoOpcional("boton"),
                accion = j.textoOpcional("accion"),
                soloDuenos = j.optBoolean("soloDuenos"),
                desde = j.optString("desde"),
                leido = j.optBoolean("leido")
            )
        }
    }
}
