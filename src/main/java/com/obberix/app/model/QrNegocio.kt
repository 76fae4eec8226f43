/*
 * Builds a business with its payment QR entries and its QR-less route and bank pairs from a
 * JSONObject, reading nested arrays in order through desdeJson.
 */
package com.obberix.app.model

import org.json.JSONObject

/**
 * El negocio con sus qr de cobro y las rutas que no tienen qr.
 */
data class QrNegocio(
    val id: Long,
    val nombre: String,
    val qr: List<QrCobro>,
    val sinQr: List<Pair<String, String>>
) {
    companion object {
        /**
         * Only id is required: getLong throws JSONException when it is missing or not numeric,
         * while the other fields fall back to defaults.
         */
        fun desdeJson(j: JSONObject): QrNegocio {
            // optJSONArray gives null for a missing or non-array key, and the length ?: 0 below
            // turns that into an empty list.
            val qrArr = j.optJSONArray("qr")
            val sinQrArr = j.optJSONArray("sinQr")
            return QrNegocio(
                id = j.getLong("id"),
                nombre = j.optString("nombre"),
                qr = (0 until (qrArr?.length() ?: 0)).map { i ->
                    val q = qrArr!!.getJSONObject(i)
                    // A QR entry without ruta defaults to "sms"; other missing strings become
                    // empty.
                    QrCobro(
                        ruta = q.optString("ruta", "sms"),
                        banco = q.optString("banco"),
                        nombre = q.optString("nombre"),
                        llave = q.optString("llave"),
                        titular = q.textoOpcional("titular"),
                        contenido = q.optString("contenido")
                    )
                },
                sinQr = (0 until (sinQrArr?.length() ?: 0)).map { i ->
                    val s = sinQrArr!!.getJSONObject(i)
                    // Each entry becomes a (ruta, banco) pair.
                    s.optString("ruta") to s.optString("banco")
                }
            )
        }
    }
}
