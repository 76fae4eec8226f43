/*
 * Parses a JSON object into a list of active banks, an optional request and an optional
 * accompaniment.
 */
package com.obberix.app.model

import org.json.JSONObject

data class BancosPunto(
    val activos: List<BancoActivo>,
    val solicitud: SolicitudBanco?,
    val acompanamiento: AcompanamientoBanco? = null
) {
    companion object {
        /**
         * Returns null for a null object; a missing "activos" array becomes an empty list, and a
         * missing "solicitud" becomes null.
         */
        fun desdeJson(j: JSONObject?): BancosPunto? = j?.let {
            val activos = it.optJSONArray("activos")?.let { a ->
                (0 until a.length()).map { i -> BancoActivo.desdeJson(a.getJSONObject(i)) }
            } ?: emptyList()
            BancosPunto(
                activos = activos,
                solicitud = it.optJSONObject("solicitud")?.let { s -> SolicitudBanco.desdeJson(s) },
                acompanamiento = AcompanamientoBanco.desdeJson(it.optJSONObject("acompanamiento"))
            )
        }
    }
}
