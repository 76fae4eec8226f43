/*
 * Holds the profile of one business point and builds it from a JSON object through desdeJson.
 * Optional text fields go through the private texto helper, so absent, JSON-null or blank values
 * become null instead of empty strings. nombre falls back to an empty string. Contact data comes
 * from ContactoPunto, which reads the nested "contacto" object.
 */
package com.obberix.app.model

import org.json.JSONException
import org.json.JSONObject

data class NegocioPerfil(
    val id: Long,
    val idNegocio: String?,
    val nombre: String,
    val nombreNequi: String?,
    val nequiEstado: String,   // "sin_configurar" si no viene
    val nequiSolicitado: String?,
    val tieneFoto: Boolean,
    // Ubicación del punto.
    val direccion: String?,
    val barrio: String?,
    val ciudad: String?,
    val principal: Boolean,
    val fotoVersion: Int = 0,
    // Datos de contacto del punto, si los hay.
    val contacto: ContactoPunto? = null
) {
    companion object {
        private fun JSONObject.texto(k: String): String? =
            if (!isNull(k) && has(k)) optString(k).takeIf { it.isNotBlank() } else null

        /**
         * Only a missing or non-numeric "id" throws; every other field falls back to a default.
         * For example, {"id":7,"ciudad":" "} gives ciudad null, nombre "", nequiEstado
         * "sin_configurar", tieneFoto false and fotoVersion 0.
         */
        @Throws(JSONException::class)
        fun desdeJson(j: JSONObject) = NegocioPerfil(
            id = j.getLong("id"),
            idNegocio = j.texto("idNegocio"),
            nombre = j.optString("nombre"),
            nombreNequi = j.texto("nombreNequi"),
            nequiEstado = j.optString("nequiEstado", "sin_configurar"),
            nequiSolicitado = j.texto("nequiSolicitado"),
            tieneFoto = j.optBoolean("tieneFoto"),
            direccion = j.texto("direccion"),
            barrio = j.texto("barrio"),
            ciudad = j.texto("ciudad"),
            principal = j.optBoolean("principal"),
            fotoVersion = j.optInt("fotoVersion"),
            contacto = ContactoPunto.desdeJson(j.optJSONObject("contacto"))
        )
    }
}
