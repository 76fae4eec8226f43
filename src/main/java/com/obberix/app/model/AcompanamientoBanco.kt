package com.obberix.app.model

import org.json.JSONObject

/** El acompañamiento que el servidor ofrece para conectar un banco, tal como llega. */
class AcompanamientoBanco(val datos: JSONObject) {
    companion object {
        fun desdeJson(j: JSONObject?): AcompanamientoBanco? = j?.let { AcompanamientoBanco(it) }
    }
}
