/*
 * Builds a message inbox from JSON with messages, unread count, an optional important message, and
 * request counters that can be carried over from a previous inbox.
 */
package com.obberix.app.model

import org.json.JSONObject

data class BandejaMensajes(
    val mensajes: List<MensajeSp>,
    val noLeidos: Int,
    val importante: MensajeSp?,
    val solNuevas: Int = 0,
    val solEnProceso: Int = 0
) {
    companion object {
        /**
         * A missing "mensajes" array gives an empty list. If "solicitudes" is present but lacks a
         * key, that counter becomes 0 rather than the earlier value.
         */
        fun desdeJson(j: JSONObject, antes: BandejaMensajes? = null): BandejaMensajes {
            val arr = j.optJSONArray("mensajes")
            val sol = j.optJSONObject("solicitudes")
            return BandejaMensajes(
                mensajes = if (arr == null) emptyList()
                else (0 until arr.length()).map { MensajeSp.desdeJson(arr.getJSONObject(it)) },
                noLeidos = j.optInt("noLeidos"),
                importante = j.optJSONObject("importante")?.let { MensajeSp.desdeJson(it) },
                // si no llega "solicitudes", se conservan los valores anteriores
                solNuevas = sol?.optInt("nuevas") ?: (antes?.solNuevas ?: 0),
                solEnProceso = sol?.optInt("enProceso") ?: (antes?.solEnProceso ?: 0)
            )
        }
    }
}
