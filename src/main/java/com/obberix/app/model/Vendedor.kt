/*
 * Holds a seller record decoded from a JSONObject by desdeJson, and builds a display string from
 * the names of its assigned negocios, falling back to puntoNombre when none are assigned.
 */
package com.obberix.app.model

import org.json.JSONObject

data class Vendedor(
    val codigo: String,
    val nombre: String,
    val telefono: String?,
    val accesoHasta: String?,
    val celulares: Int,
    val ultimoReporte: String?,
    val puntoId: Long = 0L,
    val puntoNombre: String? = null,
    val vigente: Boolean = true,      // acceso vigente
    val id: Long? = null,
    val negocios: List<Pair<Long, String>> = emptyList()  // negocios asignados (id, nombre)
) {
    companion object {
        /**
         * nombre is required, since getString throws JSONException when it is missing; fields that
         * are missing or JSON null become Kotlin null, telefono and puntoNombre also turn blank
         * strings into null, and a missing vigente defaults to true.
         */
        fun desdeJson(j: JSONObject): Vendedor {
            // negocios asignados
            val arr = j.optJSONArray("negocios")
            // A missing negocios array yields an empty list.
            val nlist = arr?.let { a ->
                (0 until a.length()).map { i ->
                    val o = a.getJSONObject(i)
                    // Each entry needs a numeric id or getLong throws; a missing nombre gives an
                    // empty string.
                    o.getLong("id") to o.optString("nombre")
                }
            } ?: emptyList()
            return Vendedor(
            id = if (j.isNull("id")) null else j.getLong("id"),
            codigo = j.optString("codigo"),
            nombre = j.getString("nombre"),
            telefono = if (j.isNull("telefono")) null else j.optString("telefono").ifBlank { null },
            accesoHasta = if (j.isNull("accesoHasta")) null else j.optString("accesoHasta"),
            celulares = j.optInt("celulares"),
            ultimoReporte = if (j.isNull("ultimoReporte")) null else j.optString("ultimoReporte"),
            puntoId = j.optLong("puntoId"),
            puntoNombre = if (j.isNull("puntoNombre")) null else j.optString("puntoNombre").ifBlank { null },
            vigente = j.optBoolean("vigente", true),
            negocios = nlist)
        }
    }

    /** Nombres de los negocios asignados para mostrar. */
    fun nombresNegocios(): String? {
        val nombres = negocios.map { it.second }
        // Two or more names join with commas and a final " y ", so [A, B, C] gives "A, B y C".
        return when (nombres.size) {
            0 -> puntoNombre
            1 -> nombres[0]
            else -> nombres.dropLast(1).joinToString(", ") + " y " + nombres.last()
        }
    }
}
