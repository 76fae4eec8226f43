package com.obberix.app.model

import org.json.JSONObject

/**
 * Un banco / medio de pago del negocio. [estado] distingue la fase ("configurando" por defecto).
 */
data class SolicitudBanco(
    val id: Long,
    val codigo: String,
    /** Identificador del banco. */
    val banco: String,
    val nombre: String,
    /** Medio por el que se detecta el pago ("sms" u otro). */
    val medio: String,
    val nombreNequi: String?,
    val correo: String?,
    val cuenta: String?,
    val proveedor: String?,
    val cambia: Boolean,
    /** "configurando" si el servidor no lo indica. */
    val estado: String,
    val ayuda: Boolean,
    /** Cuándo se configuró. */
    val configuradoEn: String?,
    val motivo: String?,
    /** null si todavía no hay prueba. */
    val prueba: PruebaBanco?,
    val numeroNequi: String? = null,
    val tarjeta: String? = null,
    val reemplaza: String? = null,
    /** null si el servidor no envía el dato. */
    val tieneNequi: Boolean? = null,
    val nequi: AltaNequi? = null,
    /** null = aún no autorizado. */
    val permisoEn: String? = null,
) {
    /** Nombre del banco junto al medio legible. */
    val titulo: String get() = "$nombre · ${medioTexto(medio)}"

    /** Dato secundario (SMS → "«nombre Nequi»"; otros → correo · cuenta *NNNN). */
    val detalle: String
        get() = if (medio == "sms") "«${nombreNequi.orEmpty()}»"
        else listOfNotNull(correo, cuenta?.let { "cuenta *$it" }).joinToString(" · ")

    companion object {
        // Only "id" is required: getLong throws a JSONException when it is missing or not numeric,
        // so one bad entry fails the whole parse. Absent text fields become "" through optString,
        // except estado, which becomes "configurando". Absent cambia and ayuda become false.
        // tieneNequi is tested with isNull and has first, so a missing or JSON-null value stays
        // null instead of collapsing to false like the other booleans. prueba and nequi receive
        // optJSONObject, which yields null when the key is absent or is not an object.
        fun desdeJson(j: JSONObject): SolicitudBanco = SolicitudBanco(
            id = j.getLong("id"),
            codigo = j.optString("codigo"), banco = j.optString("banco"),
            nombre = j.optString("nombre"),
            medio = j.optString("medio"), nombreNequi = j.textoOpcional("nombreNequi"),
            correo = j.textoOpcional("correo"), cuenta = j.textoOpcional("cuenta"),
            proveedor = j.textoOpcional("proveedor"),
            cambia = j.optBoolean("cambia"),
            estado = j.optString("estado", "configurando"),
            ayuda = j.optBoolean("ayuda"),
            configuradoEn = j.textoOpcional("configuradoEn"),
            motivo = j.textoOpcional("motivo"),
            prueba = PruebaBanco.desdeJson(j.optJSONObject("prueba")),
            numeroNequi = j.textoOpcional("numeroNequi"),
            tarjeta = j.textoOpcional("tarjeta"), reemplaza = j.textoOpcional("reemplaza"),
            tieneNequi = if (j.isNull("tieneNequi") || !j.has("tieneNequi")) null
            else j.optBoolean("tieneNequi"),
            nequi = AltaNequi.desdeJson(j.optJSONObject("nequi")),
            permisoEn = j.textoOpcional("permisoEn"),
        )
    }
}
