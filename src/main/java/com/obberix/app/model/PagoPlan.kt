/*
 * Holds one plan payment per period, read from a JSON object.
 */
package com.obberix.app.model

import org.json.JSONException
import org.json.JSONObject

/** Pago del plan por periodo. pagadoEn es opcional. */
data class PagoPlan(
    val id: Long,
    val periodo: String,
    val pagadoEn: String?,
    val monto: Long
) {
    companion object {
        /**
         * A missing "id" throws; a missing "periodo" becomes an empty string and a missing "monto"
         * becomes zero.
         */
        @Throws(JSONException::class)
        fun desdeJson(j: JSONObject) = PagoPlan(
            id = j.getLong("id"),
            periodo = j.optString("periodo"),
            pagadoEn = j.textoOpcional("pagadoEn"),
            monto = j.optLong("monto")
        )
    }
}
