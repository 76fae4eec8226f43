package com.obberix.app.logica

/**
 * Política pura de reconexión de la conexión en vivo, desacoplada del WebSocket para poderse
 * probar: decide entre reintentar con espera creciente o revisar el acceso.
 */
object PoliticaReconexion {

    /** Acción que el orquestador ejecuta; la decisión vive aquí y se prueba. */
    sealed interface Accion {
        /** Fallo transitorio: reintentar tras [esperaMs]. */
        data class Reintentar(val esperaMs: Long) : Accion
        /** Rechazo permanente: revisar autorización antes de reintentar. */
        data object RevisarAcceso : Accion
    }

    /** Falló al conectar: 401/403 → revisar acceso; cualquier otro caso → reintentar. */
    fun alFallar(codigoHttp: Int?, espera: EsperaCreciente): Accion = when (codigoHttp) {
        // The wait is not advanced here, so an access rejection does not use up a step of the
        // backoff.
        401, 403 -> Accion.RevisarAcceso
        else -> Accion.Reintentar(espera.siguiente())
    }

    /** Se cerró la conexión ya abierta: 4003 → revisar acceso; cualquier otro código →
     *  reintentar con espera creciente. */
    fun alCerrar(codigoCierre: Int, espera: EsperaCreciente): Accion = when (codigoCierre) {
        // Close code 4003 is the only closing code treated as permanent. Every other code,
        // including a normal close, advances the backoff.
        4003 -> Accion.RevisarAcceso
        else -> Accion.Reintentar(espera.siguiente())
    }
}
