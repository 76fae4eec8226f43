package com.obberix.app.logica

/**
 * Reglas del formulario de cambio de clave, comprobadas antes de
 * enviar al servidor.
 */
object FormularioClave {

    // campo del formulario al que corresponde cada mensaje
    enum class Campo { ACTUAL, NUEVA, REPETIDA, GENERAL }

    /** Reglas localmente comprobables. Vacío = listo para llamar a la API. */
    fun revisar(
        actual: String,
        nueva: String,
        repetida: String,
    ): Map<Campo, String> = buildMap {
        // An empty current password is flagged but the new-password checks still run, so several
        // fields can carry messages at once.
        if (actual.isEmpty()) this[Campo.ACTUAL] = "Escriba su contraseña actual."
        // Checks are exclusive: only the first failing rule sets the NUEVA message, e.g. a
        // 5-character value equal to actual reports only the minimum.
        if (nueva.length < 6) this[Campo.NUEVA] = "Mínimo 6 caracteres."
        else if (nueva.length > 64) this[Campo.NUEVA] = "Máximo 64 caracteres."
        else if (nueva == actual) this[Campo.NUEVA] = "Debe ser distinta de la actual."
        // An empty repetida matches an empty nueva, leaving that case to the NUEVA length rule.
        if (repetida != nueva) this[Campo.REPETIDA] = "No coincide con la contraseña nueva."
    }

    /** Código de error del servidor -> campo + mensaje para el usuario. */
    fun deServidor(error: String?, codigo: Int): Pair<Campo, String> = when (error) {
        "clave_repetida" ->
            Campo.NUEVA to "Ya usó esa contraseña. Elija una diferente de las cinco más recientes."
        "clave_invalida" ->
            Campo.NUEVA to "Debe tener entre 6 y 64 caracteres."
        "clave_debil" ->
            Campo.NUEVA to "Es muy fácil de adivinar. No use 123456 ni su cédula."
        "clave_panel" ->
            Campo.NUEVA to "Esa es la contraseña del panel. Elija otra para la app."
        "clave_actual_incorrecta" ->
            Campo.ACTUAL to "La contraseña actual no es correcta."
        "cuenta_bloqueada" ->
            Campo.GENERAL to "Demasiados intentos fallidos. Espere 15 minutos."
        "demasiados_intentos" ->
            Campo.GENERAL to "Demasiados intentos. Espere unos minutos."
        else ->
            Campo.GENERAL to "El servidor respondió con un error ($codigo). Intente de nuevo."
    }
}
