/*
 * Builds a request inbox from JSON: each "solicitudes" element goes through SolicitudSp.desdeJson
 * and "horario" through HorarioSol.desdeJson, alongside three integer counters that default to 0.
 */
package com.obberix.app.model

import org.json.JSONObject

/** Bandeja de solicitudes junto con sus métricas. */
data class ListaSolicitudes(
    val solicitudes: List<SolicitudSp>,
    val abiertas: Int,
    val enProceso: Int,
    val nuevas: Int,
    val horario: HorarioSol?
) {
    companion object {
        fun desdeJson(j: JSONObject): ListaSolicitudes {
            val arr = j.optJSONArray("solicitudes")
            // An absent or non-array "solicitudes" gives an empty list, while an element that is
            // not an object makes getJSONObject throw.
            val lista = if (arr == null) emptyList() else
                (0 until arr.length()).map { SolicitudSp.desdeJson(arr.getJSONObject(it)) }
            return ListaSolicitudes(
                lista,
                j.optInt("abiertas"), j.optInt("enProceso"), j.optInt("nuevas"),
                HorarioSol.desdeJson(j.optJSONObject("horario"))
            )
        }
    }
}
