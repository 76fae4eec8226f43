/*
 * Holds a billing state parsed from JSON, including a nested YaPague when one is present.
 * desdeJson reads each field with the org.json opt getters, so a missing key becomes an empty
 * string, zero or false instead of an error.
 */
package com.obberix.app.model

import org.json.JSONObject

data class Cobro(
    val estado: String,
    val vence: String?,
    val diasRestantes: Int,
    val recordar: Boolean,
    val valor: Long,
    val llave: String,
    val yaPague: YaPague?,
    val enGracia: Boolean,
    val graciaHasta: String?
) {
    /**
     * True for both "prueba" and "prueba_finalizada", so a trial that has ended still counts; any
     * other estado gives false.
     */
    val prueba: Boolean get() = estado == "prueba" || estado == "prueba_finalizada"

    companion object {
        fun desdeJson(j: JSONObject?): Cobro? {
            j ?: return null
            return Cobro(
                estado = j.optString("estado"),
                vence = j.textoOpcional("vence"),
                diasRestantes = j.optInt("diasRestantes"),
                recordar = j.optBoolean("recordar"),
                valor = j.optLong("valor"),
                llave = j.optString("llave"),
                yaPague = j.optJSONObject("yaPague")?.let {
                    // yaPague stays null when no such object is present.
                    YaPague(it.optLong("valor"), it.textoOpcional("graciaHasta"))
                },
                enGracia = j.optBoolean("enGracia"),
                graciaHasta = j.textoOpcional("graciaHasta")
            )
        }
    }
}
