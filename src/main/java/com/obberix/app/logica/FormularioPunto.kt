package com.obberix.app.logica

import com.obberix.app.model.DatosPunto
import com.obberix.app.model.PuntoCuenta
import org.json.JSONObject

/**
 * Reglas de UN solo lugar para crear y editar un punto.
 *
 * Existen para mostrar la falta al instante, antes de enviar nada.
 */
object FormularioPunto {

    // ===== Frases en español, en un solo lugar =====
    const val NOMBRE_COMPLETO = "Escriba el nombre completo."
    /**
     * The pattern below wants exactly 10 digits with a leading 3, so this text must change if the
     * pattern does.
     */
    const val CELULAR_INVALIDO = "10 números, empieza por 3."
    const val CORREO_INVALIDO = "El correo no es válido."
    const val MUY_CORTO = "Escriba al menos 2 letras o números."
    const val MUY_LARGO = "Es demasiado largo."
    const val FALTA_RESPONSABLE = "Escriba el nombre del responsable."
    const val FALTA_CELULAR = "Escriba el celular o WhatsApp del local."
    const val FALTA_NEQUI = "Escriba el nombre tal cual sale en Nequi Negocios."
    const val FALTA_NOMBRE = "Escriba el nombre del punto."

    // Largo máximo de cada campo de ubicación.
    private val LARGOS = mapOf("direccion" to 150, "barrio" to 80, "ciudad" to 80)

    private val CELULAR = Regex("^3\\d{9}$")
    private val CORREO = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
    private val ESPACIOS = Regex("\\s+")

    private fun limpio(t: String): String = t.trim().replace(ESPACIOS, " ")

    /**
     * Revisión con palabra de persona, antes de gastar una consulta.
     */
    fun revisar(d: DatosPunto): Map<String, String> {
        val e = mutableMapOf<String, String>()

        // Obligatorio; .trim() evita que un solo espacio tape el error de "vacío".
        if (d.nombre.trim().isEmpty()) e["nombre"] = FALTA_NOMBRE
        else if (d.nombre.trim().length > 80) e["nombre"] = MUY_LARGO

        // Si vino lleno, debe tener al menos 2 caracteres.
        if (d.nombreNequi.isNotBlank() && d.nombreNequi.trim().length < 2) {
            e["nombreNequi"] = FALTA_NEQUI
        }

        // Ubicación de texto libre: vacío se acepta; si no, tope por campo y
        // al menos 2 caracteres con alguna letra o número.
        for ((campo, dato) in listOf(
            "direccion" to d.direccion,
            "barrio" to d.barrio,
            "ciudad" to d.ciudad,
        )) {
            // Repeated inner spaces count as one, so "a   b" has length 3 and passes the minimum.
            val v = limpio(dato)
            if (v.isEmpty()) continue
            // The keys of LARGOS must match the field names in this list, because getValue throws
            // for a missing key.
            if (v.length > LARGOS.getValue(campo)) e[campo] = MUY_LARGO
            else if (v.length < 2 || v.none { it.isLetterOrDigit() }) e[campo] = MUY_CORTO
        }

        // Contacto de un tercero: exige su autorización y sus datos.
        if (!d.contactoDelPropietario) {
            if (!d.autorizacionTercero) {
                e["autorizacionTercero"] = "Confirme la autorización del responsable antes de guardar sus datos."
            }
            val nombre = limpio(d.contactoNombre)
            if (nombre.isEmpty()) e["contactoNombre"] = FALTA_RESPONSABLE
            else if (nombre.length > 80) e["contactoNombre"] = MUY_LARGO
            else if (nombre.length < 3 || nombre.none { it.isLetter() }) {
                e["contactoNombre"] = NOMBRE_COMPLETO
            }

            // Separators are dropped first, so "300 123-4567" checks as 3001234567; a number with
            // a country prefix such as 57 gets 12 digits and fails.
            val tel = d.contactoTelefono.filter { it.isDigit() }
            if (tel.isEmpty()) e["contactoTelefono"] = FALTA_CELULAR
            else if (!CELULAR.matches(tel)) e["contactoTelefono"] = CELULAR_INVALIDO

            val correo = d.contactoCorreo.trim()
            // An address over 120 characters is rejected without running the pattern; an empty
            // address is allowed.
            if (correo.isNotEmpty() && (correo.length > 120 || !CORREO.matches(correo))) {
                e["contactoCorreo"] = CORREO_INVALIDO
            }
        }
        return e
    }

    /**
     * Solo lo que cambió de verdad.
     */
    fun cambios(d: DatosPunto, anterior: PuntoCuenta?): JSONObject {
        val o = d.aJson()
        // For a new point nothing has been saved yet, so the whole form is sent.
        if (anterior == null) return o
        // On an edit bancoAparte is never sent, even if it changed.
        o.remove("bancoAparte")
        if (d.nombre.trim() == anterior.nombre) o.remove("nombre")
        // The stored Nequi name is compared in upper case, so a change in letter case alone does
        // not count as a change; a pending requested name takes priority over the current one.
        if (d.nombreNequi.trim().uppercase() == (anterior.nequi.solicitado ?: anterior.nequi.nombre)) {
            o.remove("nombreNequi")
        }
        return o
    }

    /**
     * Traduce el error del servidor a las frases de arriba.
     */
    fun deServidor(error: String?, codigo: Int, campos: JSONObject?): Map<String, String> {
        // A per-field answer is used only when it names at least one field; otherwise the error is
        // matched by code below, and an unknown code shows the HTTP number.
        if (error == "datos_invalidos" && campos != null && campos.length() > 0) {
            val e = mutableMapOf<String, String>()
            for (clave in campos.keys()) {
                // A missing or unknown reason falls into the else branch, which gives a text for
                // the field.
                e[clave] = when (campos.optString(clave)) {
                    "falta" -> when (clave) {
                        "contactoNombre" -> FALTA_RESPONSABLE
                        "contactoTelefono" -> FALTA_CELULAR
                        else -> "Falta este dato."
                    }
                    "muy_corto" -> if (clave == "contactoNombre") NOMBRE_COMPLETO else MUY_CORTO
                    "muy_largo" -> MUY_LARGO
                    else -> when (clave) {
                        "contactoTelefono" -> CELULAR_INVALIDO
                        "contactoCorreo" -> CORREO_INVALIDO
                        else -> "Revise este dato: no se puede guardar así."
                    }
                }
            }
            return e
        }
        return when (error) {
            "demasiados_puntos" -> mapOf("general" to "Ya tiene el máximo de puntos. Escríbanos por WhatsApp.")
            "demasiados_intentos" -> mapOf("general" to "Demasiados cambios seguidos. Espere unos minutos.")
            "no_existe" -> mapOf("general" to "Ese punto ya no existe. Cierre esta ventana y vuelva a Mi negocio.")
            "sin_cuenta" -> mapOf("general" to "Para agregar puntos, escríbanos por WhatsApp.")
            "falta_nombre" -> mapOf("nombre" to FALTA_NOMBRE)
            "nombre_nequi_invalido" -> mapOf("nombreNequi" to FALTA_NEQUI)
            "falta_autorizacion_tercero" -> mapOf("autorizacionTercero" to
                "Confirme la autorización del responsable antes de guardar sus datos.")
            else -> mapOf("general" to "No se pudo guardar ($codigo). Intente de nuevo.")
        }
    }
}
