package com.obberix.app.model

import org.json.JSONArray
import org.json.JSONObject

/** El catálogo de bancos que se pueden conectar, y el WhatsApp de ayuda. */
data class CatalogoBancos(
    val bancos: List<BancoCatalogo>,
    val whatsapp: String,
) {
    /** El banco con ese id, o null si el catálogo no lo trae. */
    fun banco(id: String): BancoCatalogo? = bancos.firstOrNull { it.id == id }

    companion object {
        private fun textos(a: JSONArray?): List<String> =
            if (a == null) emptyList() else (0 until a.length()).map { a.getString(it) }

        fun desdeJson(j: JSONObject): CatalogoBancos {
            val a = j.optJSONArray("bancos") ?: JSONArray()
            return CatalogoBancos(
                bancos = (0 until a.length()).map { i ->
                    val b = a.getJSONObject(i)
                    val f = b.optJSONObject("filtro") ?: JSONObject()
                    BancoCatalogo(
                        id = b.getString("id"),
                        nombre = b.optString("nombre", b.getString("id")),
                        medios = textos(b.optJSONArray("medios")),
                        pideCuenta = b.optBoolean("pideCuenta"),
                        filtro = FiltroCorreo(f.optString("de"), f.textoOpcional("asunto"), f.textoOpcional("palabras")),
                        remitentes = textos(b.optJSONArray("remitentes")),
                    )
                },
                whatsapp = j.optString("whatsapp"),
            )
        }
    }
}
