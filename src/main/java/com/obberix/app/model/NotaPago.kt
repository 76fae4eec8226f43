/*
 * Represents a note on a payment, written to JSON by aJson and read back through desdeJson.
 */
package com.obberix.app.model

import org.json.JSONException
import org.json.JSONObject

/**
 * Observación sobre un pago.
 */
data class NotaPago(
    val texto: String,
    val autor: String,
    val en: String
) {
    @Throws(JSONException::class)
    fun aJson(): JSONObject =
        JSONObject().put("texto", texto).put("autor", autor).put("en", en)

    companion object {
        // Tope de caracteres para el texto de una nota.
        const val MAXIMO = 200

        // A null object or a blank texto yields no note, and a missing autor or en becomes an
        // empty string.
        fun desdeJson(j: JSONObject?): NotaPago? {
            if (j == null) return null
            val texto = j.optString("texto")
            if (texto.isBlank()) return null
            return NotaPago(texto, j.optString("autor"), j.optString("en"))
        }
    }
}
