package com.obberix.app.logica

import com.obberix.app.model.Pago

/**
 * Recorrido por cursor: se pide una página, se entregan sus pagos, y mientras
 * el servidor diga que faltan más se vuelve a pedir.
 *
 * El cursor a guardar se devuelve sólo cuando ya no hay nada más.
 */
class Sincronizador(private val pedir: (cursor: String?) -> Pagina) {

    /**
     * `cursor` is required even on an empty page, so every page moves the saved position.
     */
    data class Pagina(
        val pagos: List<Pago>,
        val cursor: String,
        val completo: Boolean,
        /** La hora del servidor, si la trae. */
        val servidorAhora: Long? = null,
    )

    /**
     * @param alRecibir se llama por cada pago, con la hora del servidor de su página.
     * @return el cursor a guardar la próxima vez: el de la ÚLTIMA página.
     */
    fun sincronizar(cursorGuardado: String?, alRecibir: (Pago, Long?) -> Unit): String {
        var cursor = cursorGuardado
        // Un servidor que nunca marcara `completo` haría girar el bucle para siempre.
        var paginas = 0
        while (true) {
            // The first request uses the saved cursor, which is null on a first run.
            val pagina = pedir(cursor)
            // Payments are delivered before the cursor advances; a failure partway through returns
            // no cursor, so the next run repeats this page and receivers must tolerate repeats.
            pagina.pagos.forEach { alRecibir(it, pagina.servidorAhora) }
            // Se apunta antes del corte: si esta página fue la última, éste es
            // el cursor que la próxima corrida debe encontrar.
            cursor = pagina.cursor
            if (pagina.completo) return cursor
            // With MAX_PAGINAS = 1000, the 1001st incomplete page throws; its payments have
            // already been delivered.
            if (++paginas > MAX_PAGINAS) {
                throw IllegalStateException("Demasiadas páginas en una sincronización")
            }
        }
    }

    /** Tope de páginas por sincronización; alcanzarlo indica que algo va mal. */
    private companion object {
        const val MAX_PAGINAS = 1000
    }
}
