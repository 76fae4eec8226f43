package com.obberix.app.model

import org.json.JSONObject

/**
 * Estado del número Nequi para recibir pagos.
 *  - estado "sin_configurar" si no viene en el JSON.
 * "recibePagos" = true si hay un nombre registrado.
 */
data class EstadoNequi(
    val estado: String,
    val nombre: String?,
    val solicitado: String?,
    val nota: String?,
) {
    /**
     * Only nombre decides this; estado is not checked.
     */
    val recibePagos: Boolean get() = nombre != null

    companion object {
        // Texto del campo, o null si falta o está en blanco.
        private fun texto(json: JSONObject, k: String): String? =
            if (json.isNull(k)) null else json.optString(k).takeIf { it.isNotBlank() }

        /**
         * estado falls back to "sin_configurar" only when the key is missing. Blank or null text
         * fields become null, so an empty nombre leaves recibePagos false.
         */
        fun desdeJson(j: JSONObject) = EstadoNequi(
            estado = j.optString("estado", "sin_configurar"),
            nombre = texto(j, "nombre"),
            solicitado = texto(j, "solicitado"),
            nota = texto(j, "nota"),
        )
    }
}
