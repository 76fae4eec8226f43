package com.obberix.app.logica

import com.obberix.app.model.BandejaMensajes

/**
 * ¿La bandeja trajo algo por lo que valga la pena sonar?
 *
 * Regla: suena por un mensaje sin leer que no estaba en la marca anterior,
 * y por más solicitudes nuevas que la vez pasada. El primer mensaje nuevo
 * pone el título.
 */
object MensajesNuevos {

    data class Resultado(
        val suena: Boolean,
        val titulo: String?,
        val marca: String,
    )

    /**
     * Qué hay que avisar, y cómo recordarlo para la próxima corrida.
     *
     * [marca] es la que dejó la corrida anterior. null es la primera vez, y
     * la decisión es NO sonar: solo se guarda lo que hay.
     */
    fun revisar(marca: String?, b: BandejaMensajes, esDueno: Boolean): Resultado {
        // Solo los mensajes sin leer.
        val vigentes = b.mensajes.filter { !it.leido }
        /**
         * For anyone but the owner the request count is saved as 0, so it never sounds.
         */
        val solNuevas = if (esDueno) b.solNuevas else 0

        /**
         * On the first run the current unread messages are saved as already seen, so old mail
         * never sounds.
         */
        if (marca == null) {
            val ids = vigentes.map { it.id }
            return Resultado(suena = false, titulo = null, marca = armar(ids.toSet(), solNuevas))
        }

        val visto = leer(marca)
        val noVistos = vigentes.filter { it.id !in visto.first }
        /**
         * Sounds only when the count goes up; a lower count is just saved.
         */
        val avisoDeSol = solNuevas > visto.second
        // La marca guarda los ids ya vistos que siguen en la bandeja, más los
        // sin leer de ahora.
        val idsBandeja = b.mensajes.map { it.id }.toSet()
        /**
         * Ids that left the inbox are dropped so the mark does not grow forever. Read ids stay
         * only if they were seen before.
         */
        val ids = (visto.first intersect idsBandeja) + vigentes.map { it.id }
        return Resultado(
            suena = noVistos.isNotEmpty() || avisoDeSol,
            titulo = noVistos.firstOrNull()?.titulo?.takeIf { it.isNotBlank() }
                ?: if (avisoDeSol) "ObbeRix respondió su solicitud" else null,
            marca = armar(ids, solNuevas),
        )
    }

    // Formato: "m:3,7,12|s:2" (ids ordenados y cantidad de solicitudes)
    private fun armar(ids: Set<Long>, sol: Int) =
        "m:" + ids.sorted().joinToString(",") + "|s:" + sol

    private fun leer(marca: String): Pair<Set<Long>, Int> {
        // A damaged mark does not throw: bad ids are skipped and a missing count counts as 0,
        // which can make old unread messages sound again.
        val partes = marca.split("|")
        val ids = partes.firstOrNull { it.startsWith("m:") }
            ?.removePrefix("m:")
            ?.split(",")
            ?.mapNotNull { it.trim().toLongOrNull() }
            ?.toSet() ?: emptySet()
        val sol = partes.firstOrNull { it.startsWith("s:") }
            ?.removePrefix("s:")?.toIntOrNull() ?: 0
        return ids to sol
    }
}
