package com.obberix.app.logica

/**
 * Turnos para saber si una petición sigue vigente o ya salió otra después:
 * sólo el último turno emitido está vigente. Sin Android.
 */
class Turnos {
    private var ultimo = 0L

    /** El turno que entra es ya el vigente, y deja atrás a todos los anteriores. */
    @Synchronized
    fun nuevo(): Long {
        // Starting from 0, the first turn is 1, so a stored 0 is never current once a turn exists.
        ultimo++
        return ultimo
    }

    /** Sólo el turno más reciente está vigente. */
    @Synchronized
    fun vigente(turno: Long): Boolean = turno == ultimo
}
