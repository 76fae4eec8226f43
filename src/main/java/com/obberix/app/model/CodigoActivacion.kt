/*
 * Parses an activation code from JSON: getString throws if codigo or venceEn is missing, while an
 * absent or JSON-null accesoHasta gives null.
 */
package com.obberix.app.model

import org.json.JSONObject

data class CodigoActivacion(val codigo: String, val venceEn: String, val accesoHasta: String? = null) {
    companion object {
        fun desdeJson(j: JSONObject) = CodigoActivacion(
            j.getString("codigo"), j.getString("venceEn"),
            j.run { if (isNull("accesoHasta") || !has("accesoHasta")) null else optString("accesoHasta") }
        )
    }
}
