/*
 * Turns a JSON description of a plan change into an immutable EfectoPlan, where most absent fields
 * become empty strings or zero instead of null.
 */
package com.obberix.app.model

import org.json.JSONObject

/** Efecto de un cambio de plan. */
data class EfectoPlan(
    val plan: String,
    val nombrePlan: String,
    val nombrePlanActual: String,
    val precio: Long,
    val celulares: Int,
    val sobran: Int,
    val cuando: String,        // "ya" si no viene en el JSON
    val aplicaDesde: String?,
    val vigenteHasta: String?,
    val vigenteHastaNueva: String?,
    val diasQuedan: Int?,
    val diasNuevos: Int?,
) {
    companion object {
        /**
         * Absent or JSON-null diasQuedan and diasNuevos give null, so callers can tell "no data"
         * from zero days, while a present non-numeric value yields 0.
         */
        fun desdeJson(j: JSONObject) = EfectoPlan(
            plan = j.optString("plan"),
            nombrePlan = j.optString("nombrePlan"),
            nombrePlanActual = j.optString("nombrePlanActual"),
            precio = j.optLong("precio"),
            celulares = j.optInt("celulares"),
            sobran = j.optInt("sobran"),
            cuando = j.optString("cuando", "ya"),
            aplicaDesde = j.textoOpcional("aplicaDesde"),
            vigenteHasta = j.textoOpcional("vigenteHasta"),
            vigenteHastaNueva = j.textoOpcional("vigenteHastaNueva"),
            diasQuedan = if (j.isNull("diasQuedan") || !j.has("diasQuedan")) null else j.optInt("diasQuedan"),
            diasNuevos = if (j.isNull("diasNuevos") || !j.has("diasNuevos")) null else j.optInt("diasNuevos"),
        )
    }
}
