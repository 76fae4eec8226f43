package com.obberix.app.model

import org.json.JSONObject

/** Cuenta donde recibe. Nula si el JSON no trae el objeto. */
data class MedioBanco(
    val nombreNequi: String?,
    val correo: String?,
    val cuenta: String?,
    val ultimoAviso: String?
) {
    companion object {
        fun desdeJson(j: JSONObject?): MedioBanco? {
            // A null object returns null instead of throwing, so callers must handle an absent
            // account.
            j ?: return null
            return MedioBanco(
                j.textoOpcional("nombreNequi"),
                j.textoOpcional("correo"),
                j.textoOpcional("cuenta"),
                j.textoOpcional("ultimoAviso")
            )
        }
    }
}
