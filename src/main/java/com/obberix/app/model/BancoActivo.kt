package com.obberix.app.model

import org.json.JSONObject

/** Un banco de la cuenta, tal como lo describe el servidor. Una sola ruta principal. */
data class BancoActivo(
    val banco: String,
    val nombre: String,
    val medio: String,                 // 'sms' | 'correo'
    val nombreNequi: String?,          // el nombre como aparece en los SMS
    val correo: String?,
    val cuenta: String?,               // identificador corto del producto, si lo mandaron
    val ultimoAviso: String?,
    val ruta: String = if (medio == "sms") "sms" else "",   // 'sms' o el id de la ruta
    val sms: MedioBanco? = null,       // datos del medio móvil
    val correoMedio: MedioBanco? = null, // datos del medio correo
    val suena: Boolean = true,         // ¿se anuncia en voz alta?
    val conMedios: Boolean = false     // ¿el servidor ya manda el bloque medios?
) {
    /**
     * Una línea con los datos de configuración que ya tiene (móvil/correo + su identificador).
     * Con los `medios` del servidor usa el dato de cada medio.
     */
    val detalle: String get() {
        // With the medios block, the flat medio, nombreNequi, correo and cuenta fields are
        // ignored. Each active route contributes its own short datum, and an empty block gives an
        // empty line.
        return if (conMedios) {
            // Cada medio activo, con su dato corto: móvil → su nombre; correo → el correo.
            listOfNotNull(sms?.nombreNequi?.let { "«$it»" }, correoMedio?.correo?.let { c ->
                c + correoMedio.cuenta?.let { " · cuenta *$it" }.orEmpty() })
                .joinToString(" · ")
        } else if (medio == "sms") {
            "«${nombreNequi ?: ""}»"
        } else {
            // Email route without medios: correo and cuenta are each optional, so the line may be
            // just one of them or empty.
            listOfNotNull(correo, cuenta?.let { "cuenta *$it" }).joinToString(" · ")
        }
    }

    /** El nombre que se lee en el detalle (menús, confirmaciones). */
    val titulo: String get() = if (conMedios && banco == "nequi") nombre else "$nombre · ${medioTexto(medio)}"

    /** El nombre que la TARJETA muestra. Para Nequi con nombre de SMS, le añade ese nombre
     *  entre comillas; si no, es el título. */
    val nombreTarjeta: String get() =
        if (banco == "nequi" && sms?.nombreNequi != null) "$nombre «${sms.nombreNequi}»" else titulo

    /** El último aviso, sea cual sea la ruta. */
    val ultimo: String? get() = listOfNotNull(ultimoAviso, sms?.ultimoAviso, correoMedio?.ultimoAviso).maxOrNull()

    companion object {
        fun desdeJson(j: org.json.JSONObject): BancoActivo {
            val medio = j.optString("medio")
            // A null here means the server does not send the block, not that no route is active.
            val medios = j.optJSONObject("medios")
            // rutaId numérico si viene y no es null; si no, null.
            val rutaId = if (!j.isNull("rutaId") && j.has("rutaId")) j.optLong("rutaId").toString() else null
            // An explicit "ruta" wins. Otherwise the sms route wins over rutaId, and with neither
            // the route is the empty string.
            return BancoActivo(
                banco = j.optString("banco"), nombre = j.optString("nombre"), medio = medio,
                nombreNequi = j.textoOpcional("nombreNequi"), correo = j.textoOpcional("correo"),
                cuenta = j.textoOpcional("cuenta"), ultimoAviso = j.textoOpcional("ultimoAviso"),
                ruta = j.textoOpcional("ruta") ?: if (medio == "sms") "sms" else rutaId ?: "",
                sms = MedioBanco.desdeJson(medios?.optJSONObject("sms")),
                correoMedio = MedioBanco.desdeJson(medios?.optJSONObject("correo")),
                suena = j.optBoolean("suena", true),
                conMedios = medios != null,   // distingue "ninguno activo" de "el servidor no lo manda"
            )
        }
    }
}
