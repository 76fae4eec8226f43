/*
 * Turns one referral JSON object into a Recomendado, filling defaults for missing fields.
 */
package com.obberix.app.model

import org.json.JSONObject

/** Un referido: el nombre del negocio, sin contacto. */
data class Recomendado(
    val negocio: String,
    val registradoEn: String?,
    val estado: String,
    val dias: Int?,
    val sinEmpezar: Boolean
) {
    companion object {
        /**
         * A blank negocio gets a placeholder name; dias is null only when absent or JSON null,
         * otherwise optInt yields 0 for non-numeric values.
         */
        fun desdeJson(j: JSONObject) = Recomendado(
            negocio = j.optString("negocio").ifBlank { "Negocio sin nombre todavía" },
            registradoEn = j.textoOpcional("registradoEn"),
            estado = j.optString("estado", "prueba"),
            dias = if (j.isNull("dias")) null else j.optInt("dias"),
            sinEmpezar = j.optBoolean("sinEmpezar")
        )
    }
}
