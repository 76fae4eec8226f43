package com.obberix.app.logica

/**
 * Resultado de consultar el acceso en servidor.
 */
enum class RespuestaAcceso {
    VIGENTE,
    VENCIDO,
    NO_AUTORIZADO,
    SUSPENDIDO,
    /**
     * No answer was obtained, which is distinct from the server denying access.
     */
    SIN_RESPUESTA,
}
