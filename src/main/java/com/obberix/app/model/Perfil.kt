/*
 * Builds a profile, a client plus its businesses, from JSON: client text fields pass through a
 * blank-to-null helper and each business entry is parsed in array order.
 */
package com.obberix.app.model

import org.json.JSONArray
import org.json.JSONObject

/** Perfil: el cliente y sus negocios. */
data class Perfil(
    val cliente: ClientePerfil,
    val negocios: List<NegocioPerfil>,
    val actual: Long?,
    val sinPuntos: Boolean = false    // sin puntos; si el JSON no lo trae, se toma de "negocios" vacío
) {
    companion object {
        /**
         * Absent, JSON null or blank keys give null, so a non-null result is never blank.
         */
        private fun JSONObject.texto(k: String): String? =
            if (isNull(k) || !has(k)) null else optString(k).ifBlank { null }

        fun desdeJson(j: JSONObject): Perfil {
            // Both "cliente" and "negocios" are required; a missing one throws JSONException.
            val c = j.getJSONObject("cliente")
            val ns: JSONArray = j.getJSONArray("negocios")
            val cliente = ClientePerfil(
                idCliente = c.texto("idCliente"),
                nombre = c.texto("nombre"),
                documento = c.texto("documento"),
                telefono = c.texto("telefono"),
                correo = c.texto("correo"),
                sinCuenta = c.optBoolean("sinCuenta"),
                tieneFoto = c.optBoolean("tieneFoto"),
                fotoVersion = c.optInt("fotoVersion"),
                codigoRecomendar = c.texto("codigoRecomendar"),
                desde = c.texto("desde")
            )
            // Example: empty "negocios" and no "sinPuntos" key give sinPuntos true; absent or null
            // "actual" gives null, not zero.
            return Perfil(
                cliente = cliente,
                negocios = (0 until ns.length()).map { NegocioPerfil.desdeJson(ns.getJSONObject(it)) },
                actual = if (j.isNull("actual") || !j.has("actual")) null else j.optLong("actual"),
                sinPuntos = j.optBoolean("sinPuntos", ns.length() == 0)
            )
        }
    }
}
