package com.obberix.app.model

import org.json.JSONObject

/** Cómo va el alta de Nequi de una solicitud de banco; [confirmadoEn] es null mientras Nequi no confirma. */
data class AltaNequi(val confirmadoEn: String?) {
    companion object {
        fun desdeJson(j: JSONObject?): AltaNequi? = j?.let { AltaNequi(it.textoOpcional("confirmadoEn")) }
    }
}
