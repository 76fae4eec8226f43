/*
 * Reads a point's service status from JSON, requiring id and treating an absent date or day count
 * as null.
 */
package com.obberix.app.model

import org.json.JSONObject

/** El estado del servicio de un punto. */
data class ServicioPunto(
    val id: Long,
    val nombre: String,
    val estado: String,
    val habilitado: Boolean,
    val hasta: String?,
    val diasRestantes: Int?
) {
    companion object {
        /**
         * habilitado defaults to true when missing; hasta becomes null for absent, JSON null or
         * blank text, so callers never receive an empty date.
         */
        fun desdeJson(j: JSONObject) = ServicioPunto(
            id = j.getLong("id"),
            nombre = j.optString("nombre"),
            estado = j.optString("estado"),
            habilitado = j.optBoolean("habilitado", true),
            hasta = if (j.isNull("hasta")) null else j.optString("hasta").takeUnless { it.isBlank() },
            diasRestantes = if (j.isNull("diasRestantes")) null else j.optInt("diasRestantes")
        )
    }
}
