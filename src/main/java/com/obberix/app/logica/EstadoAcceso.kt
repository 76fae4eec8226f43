/*
 * Closed set of access states, where only Terminado carries data: a vencido flag.
 */
package com.obberix.app.logica

sealed interface EstadoAcceso {
    data object Activo : EstadoAcceso
    data object PorConfirmar : EstadoAcceso
    data object Suspendido : EstadoAcceso
    data class Terminado(val vencido: Boolean) : EstadoAcceso
}
