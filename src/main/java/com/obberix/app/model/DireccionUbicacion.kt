package com.obberix.app.model

import org.json.JSONObject

/**
 * La dirección física de un punto. Los campos pueden llegar ausentes o vacíos.
 */
data class DireccionUbicacion(
    val direccion: String?,
    val barrio: String?,
    val ciudad: String?,
) {
    companion object {
        /**
         * Each of the three keys is read on its own. Any of them may end up null, as the nullable
         * fields allow.
         */
        fun desdeJson(j: JSONObject) = DireccionUbicacion(
            direccion = j.textoOpcional("direccion"),
            barrio = j.textoOpcional("barrio"),
            ciudad = j.textoOpcional("ciudad"),
        )
    }
}
