package com.obberix.app.logica

/**
 * Reloj alineado con la hora del servidor: ahora() corrige el reloj local con
 * el ultimo desfase conocido.
 *
 * La fuente de la hora local se inyecta para que los tests sean deterministas.
 */
class RelojServidor(private val ahoraLocal: () -> Long = { System.currentTimeMillis() }) {
    // Volatile so a desfase written by one thread is seen by readers on other threads.
    @Volatile
    var desfase: Long = 0
        private set

    /** Recalcula el desfase con la hora del servidor. */
    fun ajustar(servidorAhora: Long?) {
        // A null or non-positive server time leaves the previous desfase unchanged, and the
        // initial desfase is 0.
        if (servidorAhora != null && servidorAhora > 0) desfase = servidorAhora - ahoraLocal()
    }

    fun ahora(): Long = ahoraLocal() + desfase
}
