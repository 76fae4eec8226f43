/*
 * Turns one JSON object into an immutable SolicitudSp through the companion's desdeJson, which
 * reads every field by key in a single pass, keeping no state between calls.
 */
package com.obberix.app.model

import org.json.JSONObject

/** Solicitud tal como se lee desde JSON. */
data class SolicitudSp(
    val codigo: String,
    val tema: String,
    val titulo: String,
    val negocio: String?,
    val texto: String?,
    val estado: String,
    val creadaEn: String,
    val enProcesoEn: String?,
    val resueltaEn: String?,
    val respuesta: String?,
    val cerradaPorUsted: Boolean,
    val cerrable: Boolean,
    val plazo: String?,
    val nueva: Boolean,
    val novedadEn: String?,
) {
    companion object {
        /**
         * Only "codigo" is mandatory: getString throws JSONException when it is missing. Absent
         * "tema" and "estado" fall back to "otra" and "recibida", absent "titulo" and "creadaEn"
         * become empty strings, and absent cerradaPorUsted, cerrable and nueva read as false.
         */
        fun desdeJson(j: JSONObject) = SolicitudSp(
            codigo = j.getString("codigo"),
            tema = j.optString("tema", "otra"),
            titulo = j.optString("titulo"),
            negocio = j.textoOpcional("negocio"),
            texto = j.textoOpcional("texto"),
            estado = j.optString("estado", "recibida"),
            creadaEn = j.optString("creadaEn"),
            enProcesoEn = j.textoOpcional("enProcesoEn"),
            resueltaEn = j.textoOpcional("resueltaEn"),
            respuesta = j.textoOpcional("respuesta"),
            cerradaPorUsted = j.optBoolean("cerradaPorUsted"),
            cerrable = j.optBoolean("cerrable"),
            plazo = j.textoOpcional("plazo"),
            nueva = j.optBoolean("nueva"),
            novedadEn = j.textoOpcional("novedadEn"),
        )
    }
}
