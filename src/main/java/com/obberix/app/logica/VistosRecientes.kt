package com.obberix.app.logica

/**
 * Los id de pago ya vistos, con un tope: al pasarlo se olvidan los más viejos.
 *
 * Todo va tras UN cerrojo.
 */
class VistosRecientes(private val tope: Int = 500) {

    // LinkedHashSet respeta el orden de entrada, así que expulsar el más viejo
    // cuando el tope se excede es un remove del primero.
    private val ids = LinkedHashSet<Long>()

    /** Marca el id si es nuevo; devuelve true sólo la primera vez que se ve. */
    fun marcar(id: Long): Boolean = synchronized(this) {
        // A repeated id is rejected without refreshing its age, so eviction order is first-seen
        // order, not last-seen.
        if (!ids.add(id)) return false
        while (ids.size > tope) {
            // The loop keeps working even if `tope` is 0 or negative, leaving the set empty.
            ids.remove(ids.first())
        }
        true
    }

    fun contiene(id: Long): Boolean = synchronized(this) { id in ids }

    fun aTexto(): String = synchronized(this) { ids.joinToString(",") }

    /**
     * Lo guardado vuelve a pasar por [marcar], así que el conjunto nunca queda
     * por encima del tope. Lo que no sea un número se ignora.
     */
    fun cargar(texto: String) {
        synchronized(this) {
            ids.clear()
            // Calling `marcar` from inside the lock re-enters the same monitor, which is allowed;
            // if the saved text holds more than `tope` ids, only the last `tope` remain.
            texto.split(",").mapNotNull { it.trim().toLongOrNull() }.forEach(::marcar)
        }
    }

    val tamano: Int get() = synchronized(this) { ids.size }
}
