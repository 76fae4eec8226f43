package com.obberix.app.logica

/**
 * Cola de los anuncios por voz de pagos entrantes.
 *
 * Los dice de a uno y en orden; si al tomar uno quedan tres o más
 * esperando, los junta todos en un solo resumen.
 *
 * Lógica pura, sin Android: el motor de voz y el reloj se inyectan, y el
 * resultado de cada pago sale por [alTerminar], así se prueba sin dispositivo.
 */
class ColaAnuncios(
    private val motor: Motor,
    private val ahora: () -> Long = System::currentTimeMillis,
) {
    /**
     * Un anuncio pendiente. [llegada] sirve para medir cuánto tardó en
     * sonar; [atrasado] marca que llegó atrasado.
     */
    data class Item(
        val pagoId: Long,
        val texto: String,
        val monto: Long,
        val atrasado: Boolean,
        val llegada: Long,
        val puntoId: Long = 0L,
        val negocio: String? = null,
    )

    /** La voz que emite los anuncios. */
    interface Motor {
        fun hablar(texto: String, clave: String)
    }

    /** Reporte de cada pago: id, resultado y demora desde su llegada hasta que empezó a sonar. */
    var alTerminar: (Long, String, Long?) -> Unit = { _, _, _ -> }

    private val espera = ArrayDeque<Item>()
    private var enCurso: List<Item>? = null
    private var inicio: Long? = null
    private var clave = 0
    var listo = false
        private set

    /** El motor avisa su estado; al quedar listo arranca el primer aviso, si falla descarta lo que espera. */
    @Synchronized
    fun motorListo(ok: Boolean) {
        listo = ok
        // On failure, only what is waiting gets reported; an in-flight batch stays until its own
        // finished signal arrives.
        if (ok) siguiente() else {
            while (espera.isNotEmpty()) {
                val descartado = espera.removeFirst()
                alTerminar(descartado.pagoId, "error", null)
            }
        }
    }

    @Synchronized
    fun agregar(item: Item) {
        espera.addLast(item)
        // While the engine is not ready, items pile up; they start once it reports ok.
        if (listo) siguiente()
    }

    /** El motor salió a cantar; arranca el reloj del lote. */
    @Synchronized
    fun iniciado(c: String) {
        // A late callback from a cancelled or previous announcement carries an old key and must
        // not start this batch's clock.
        if (c != "a$clave") return
        inicio = ahora()
    }

    /**
     * El motor calló. Se reporta cada pago del lote por separado.
     */
    @Synchronized
    fun terminado(c: String, ok: Boolean) {
        // Without this check, a finished signal from discarded audio would report and advance the
        // current batch.
        if (c != "a$clave") return
        val lote = enCurso ?: return
        val fin = inicio
        lote.forEach { alTerminar(it.pagoId,
            when {
                // If the engine never reported starting, the delay is unknown, so the payment
                // counts as an error even when ok is true.
                !ok || fin == null -> "error"
                it.atrasado -> "atrasado"
                else -> "voz"
            },
            fin?.let { f -> f - it.llegada }) }
        enCurso = null
        inicio = null
        siguiente()
    }

    /** Bota todo lo pendiente y devuelve sus pagos. */
    @Synchronized
    fun vaciar(): List<Long> {
        val pendientes = espera.map { it.pagoId } + (enCurso?.map { it.pagoId } ?: emptyList())
        espera.clear(); enCurso = null; inicio = null
        // Bumping the key makes the callbacks from the discarded batch stop matching, so they are
        // ignored.
        clave++ // el aviso que siga cantando ya no cuenta
        return pendientes
    }

    /**
     * Quita de la espera los anuncios de puntos que ya no están permitidos
     * y devuelve sus pagos. Los que no tienen punto (0) se quedan.
     */
    @Synchronized
    fun quitarPuntos(permitidos: Set<Long>): List<Long> {
        // Only the waiting queue is filtered; a batch already in flight still finishes and is
        // reported.
        val fuera = espera.filter { it.puntoId != 0L && it.puntoId !in permitidos }
        // Data class equality is by value, so an identical item that is also permitted would leave
        // too; the filter already excludes permitted items, so none are lost.
        espera.removeAll(fuera.toSet())
        return fuera.map { it.pagoId }
    }

    @get:Synchronized
    val pendientes: Int get() = espera.size + (enCurso?.size ?: 0)

    private fun siguiente() {
        // Only one batch is ever in flight; a new one starts only when the previous one finishes
        // or the queue is emptied, which keeps announcements in order.
        if (enCurso != null || espera.isEmpty()) return
        val lote = mutableListOf(espera.removeFirst())
        // Tres o más esperando → van todos en un solo resumen.
        if (espera.size >= PoliticaAnuncio.RESUMIR_DESDE) while (espera.isNotEmpty()) lote += espera.removeFirst()
        enCurso = lote
        // Each batch gets a new key; callbacks carrying an old key are ignored in started and
        // finished.
        clave++
        val texto = if (lote.size == 1) lote[0].texto else resumen(lote)
        motor.hablar(texto, "a$clave")
    }

    companion object {
        /** Texto de un lote de varios pagos; lo arma [FrasesAviso.varios]. */
        fun resumen(lote: List<Item>): String {
            // El negocio se dice sólo si es el mismo en todo el lote.
            val negocio = lote.map { it.negocio }.distinct().singleOrNull()
            return FrasesAviso.varios(lote.size, lote.sumOf { it.monto }, negocio)
        }
    }
}
