package com.obberix.app.logica

import org.json.JSONObject

/** Las voces propias que se pueden bajar, tal como las lista voces.json. */
data class CatalogoVoces(
    val version: String,
    val voces: List<VozObberix>,
) {
    /** La voz con ese id, o null si el catálogo no la trae. */
    fun voz(id: String): VozObberix? = voces.firstOrNull { it.id == id }

    companion object {
        private fun archivo(j: JSONObject) =
            ArchivoVoz(j.getString("ruta"), j.getLong("bytes"), j.getString("sha256"))

        /** Lee voces.json; lanza JSONException si le falta algo. */
        fun leer(texto: String): CatalogoVoces {
            val j = JSONObject(texto)
            val a = j.getJSONArray("voces")
            return CatalogoVoces(
                version = j.optString("version"),
                voces = (0 until a.length()).map { i ->
                    val v = a.getJSONObject(i)
                    VozObberix(
                        id = v.getString("id"),
                        nombre = v.getString("nombre"),
                        descripcion = v.optString("descripcion"),
                        genero = v.optString("genero"),
                        modelo = archivo(v.getJSONObject("modelo")),
                        config = archivo(v.getJSONObject("config")),
                        probar = archivo(v.getJSONObject("probar")),
                    )
                },
            )
        }
    }
}
