package com.obberix.app.logica

/**
 * La casilla "Todos" sobre una lista de negocios elegidos: su estado y cómo
 * cambian los elegidos al tocarla a ella o a una fila. Sin Android.
 */
object SeleccionNegocios {

    /** Qué pinta la casilla "Todos": marcada, sin marcar, o a medias. */
    enum class Estado { TODOS, ALGUNOS, NINGUNO }

    /** Sólo cuentan los elegidos que están en `disponibles`. */
    fun estado(elegidos: Set<Long>, disponibles: List<Long>): Estado {
        // Chosen ids that are no longer available are ignored, so a stale selection can read as
        // NINGUNO.
        val activos = elegidos intersect disponibles.toSet()
        return when {
            activos.isEmpty() -> Estado.NINGUNO
            disponibles.isNotEmpty() && activos.size == disponibles.toSet().size -> Estado.TODOS
            else -> Estado.ALGUNOS
        }
    }

    /** Toca la casilla: de cualquier cosa que haya a todos; de todos a ninguno. */
    fun tocarTodos(elegidos: Set<Long>, disponibles: List<Long>): Set<Long> =
        when (estado(elegidos, disponibles)) {
            // Clearing here also drops chosen ids outside `disponibles`, not just the visible
            // ones.
            Estado.TODOS -> emptySet()
            Estado.ALGUNOS, Estado.NINGUNO -> disponibles.toSet()
        }

    /** Marca o desmarca una fila. */
    fun tocar(elegidos: Set<Long>, id: Long): Set<Long> =
        if (id in elegidos) elegidos - id else elegidos + id

    /** Los elegidos que están en `disponibles`, en el orden de éstos. */
    fun paraGuardar(elegidos: Set<Long>, disponibles: List<Long>): List<Long> =
        disponibles.filter { it in elegidos }
}
