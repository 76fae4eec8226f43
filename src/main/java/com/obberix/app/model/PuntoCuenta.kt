package com.obberix.app.model

import org.json.JSONObject

/**
 * Un punto (vitrina) visto desde la cuenta.
 *
 * Los estados Nequi/bancos y los datos de contacto van anidados como objetos
 * tipados ([EstadoNequi], [BancosPunto], [ContactoPunto]).
 */
data class PuntoCuenta(
    val id: Long,
    val nombre: String,
    val tieneFoto: Boolean,
    val nequi: EstadoNequi,
    val anuncia: Boolean = true,
    val fotoVersion: Int = 0,
    val direccion: String? = null,
    val barrio: String? = null,
    val ciudad: String? = null,
    /** Contacto de la vitrina. Null si el JSON no trae el bloque. */
    val contacto: ContactoPunto? = null,
    /** Bancos de la vitrina. Null si el JSON no trae el bloque `bancos`. */
    val bancos: BancosPunto? = null,
    val tipo: String? = null,
    val tipoOtro: String? = null,
    val creadoEn: String? = null,
    val nombreVoz: String? = null,
    /** Si el JSON traía la clave `nombreVoz`. */
    val conNombreVoz: Boolean = false,
) {
    /**
     * [nombreVoz] si no está en blanco; si no, el [nombre] de la vitrina.
     */
    val nombreParaVoz: String get() = nombreVoz?.takeIf { it.isNotBlank() } ?: nombre

    companion object {
        /**
         * Only "id" and "nombre" are required: getLong and getString throw JSONException when they
         * are absent. A missing "nequi" is read as an empty object, so nequi is never null, while
         * contacto and bancos stay null. "anuncia" defaults to true. conNombreVoz records only
         * whether the key exists, whatever value nombreVoz ends up with.
         */
        fun desdeJson(j: JSONObject): PuntoCuenta = PuntoCuenta(
            id = j.getLong("id"),
            nombre = j.getString("nombre"),
            tieneFoto = j.optBoolean("tieneFoto"),
            nequi = EstadoNequi.desdeJson(j.optJSONObject("nequi") ?: JSONObject()),
            anuncia = j.optBoolean("anuncia", true),
            fotoVersion = j.optInt("fotoVersion", 0),
            direccion = j.textoOpcional("direccion"),
            barrio = j.textoOpcional("barrio"),
            ciudad = j.textoOpcional("ciudad"),
            contacto = ContactoPunto.desdeJson(j.optJSONObject("contacto")),
            bancos = BancosPunto.desdeJson(j.optJSONObject("bancos")),
            tipo = j.textoOpcional("tipo"),
            tipoOtro = j.textoOpcional("tipoOtro"),
            creadoEn = j.textoOpcional("creadoEn"),
            nombreVoz = j.textoOpcional("nombreVoz"),
            conNombreVoz = j.has("nombreVoz"),
        )
    }
}
