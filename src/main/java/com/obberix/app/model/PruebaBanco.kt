package com.obberix.app.model

import org.json.JSONObject

/**
 * La prueba reciente de un abono: el monto, el pagador, el campo que se leyó
 * y de dónde viene ([desde]).
 *
 * [monto] es null si el JSON no lo trae o viene nulo.
 */
data class PruebaBanco(
    val monto: Long?,
    val pagador: String?,
    val recibido: String?,
    val desde: String? = null,
) {
    companion object {
        fun desdeJson(j: JSONObject?): PruebaBanco? {
            // A missing object yields no proof at all, not one with every field null.
            if (j == null) return null
            // optLong would give 0 for a missing or null "monto", so both are checked first to
            // keep an absent amount apart from a real zero.
            return PruebaBanco(
                monto = if (j.isNull("monto") || !j.has("monto")) null else j.optLong("monto"),
                pagador = j.textoOpcional("pagador"),
                recibido = j.textoOpcional("recibido"),
                desde = j.textoOpcional("desde"),
            )
        }
    }
}
