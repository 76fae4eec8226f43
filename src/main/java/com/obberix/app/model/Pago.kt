package com.obberix.app.model

import java.time.Instant

import org.json.JSONException
import org.json.JSONObject

/** Pago recibido. La nota es voluntaria. */
data class Pago(
    val id: Long,
    val valor: Long,
    val fecha: String,
    val hora: String,
    val pagador: String,
    val canal: String?,
    val momento: Long,                    // epoch ms
    val recibidoEn: String? = null,
    val puntoId: Long = 0,                // punto/negocio al que entró
    val puntoNombre: String? = null,      // nombre del punto
    val puntoNombreVoz: String? = null,   // cómo se PRONUNCIA (null o vacío = usar puntoNombre)
    val anunciar: Boolean = true,         // si se dice en voz alta al llegar
    val nota: NotaPago? = null
) {
    /** Qué banco o billetera es, según el prefijo del canal (por defecto "nequi"). */
    val banco: String
        get() {
            // A null channel becomes an empty string, which matches no prefix and so falls to
            // "nequi". Lowercasing makes "BBVA..." and "bbva..." map alike.
            val u = (canal ?: "").lowercase()
            // Order matters only if one prefix starts another; none of these do, so any order
            // gives the same bank.
            return when {
                u.startsWith("bbva") -> "bbva"
                u.startsWith("bancolombia") -> "bancolombia"
                u.startsWith("rappi") -> "rappi"
                else -> "nequi"
            }
        }

    /** Cómo se dice el punto en la voz: el nombre pronunciado si lo hay, si no el nombre del punto. */
    val nombreParaVoz: String? get() = puntoNombreVoz?.takeIf { it.isNotBlank() } ?: puntoNombre

    /** Pago simulado: tiene id negativo. */
    val simulado: Boolean get() = id < 0

    /**
     * The key for valor is "monto" and momento is written as an ISO-8601 instant (0 ms gives
     * "1970-01-01T00:00:00Z"); desdeJson reads the same keys back, so rename them in both places.
     */
    fun aJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("monto", valor)
        .put("fecha", fecha)
        .put("hora", hora)
        .put("pagador", pagador)
        .put("canal", canal ?: JSONObject.NULL)
        .put("fechaHora", Instant.ofEpochMilli(momento).toString())
        .put("recibidoEn", recibidoEn ?: JSONObject.NULL)
        .put("puntoId", puntoId)
        .put("puntoNombre", puntoNombre ?: JSONObject.NULL)
        .put("puntoNombreVoz", puntoNombreVoz ?: JSONObject.NULL)
        .put("anunciar", anunciar)
        .put("nota", nota?.aJson() ?: JSONObject.NULL)

    /**
     * Missing id, monto, fecha, hora or fechaHora throws JSONException, and a malformed fechaHora
     * makes Instant.parse throw; the other fields fall back to defaults, and blank optional texts
     * become null.
     */
    companion object {
        // A missing puntoId reads as 0 and a missing anunciar as true, matching the constructor
        // defaults.
        @Throws(JSONException::class)
        fun desdeJson(j: JSONObject) = Pago(
            id = j.getLong("id"),
            valor = j.getLong("monto"),
            fecha = j.getString("fecha"),
            hora = j.getString("hora"),
            pagador = j.optString("pagador"),
            canal = if (j.isNull("canal")) null else j.optString("canal"),
            momento = Instant.parse(j.getString("fechaHora")).toEpochMilli(),
            recibidoEn = if (j.isNull("recibidoEn")) null else j.optString("recibidoEn").ifBlank { null },
            puntoId = j.optLong("puntoId"),
            puntoNombre = if (j.isNull("puntoNombre")) null else j.optString("puntoNombre").ifBlank { null },
            puntoNombreVoz = if (j.isNull("puntoNombreVoz")) null else j.optString("puntoNombreVoz").ifBlank { null },
            anunciar = j.optBoolean("anunciar", true),
            nota = NotaPago.desdeJson(j.optJSONObject("nota"))
        )
    }
}
