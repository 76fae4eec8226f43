package com.obberix.app.viewmodel

import com.obberix.app.model.InfoReporte
import java.io.File

/** El archivo de pagos que se pidió: generándose, listo o fallido. */
sealed interface EstadoExportacion {
    /**
     * Every state carries the requested format, so the screen can name it while generating, when
     * ready and on failure.
     */
    val formato: String

    data class Generando(override val formato: String) : EstadoExportacion

    /** El archivo quedó en [archivo]; [aviso] dice si sus totales ya no son los de la lista. */
    class Lista(
        val archivo: File,
        override val formato: String,
        informe: InfoReporte,
        diferenciaTrasGenerar: String?,
    ) : EstadoExportacion {
        /**
         * Lista is not a data class, so equality is by identity and two ready results never
         * compare equal.
         */
        val info = informe
        val aviso = diferenciaTrasGenerar
    }

    data class Fallo(override val formato: String, val mensaje: String) : EstadoExportacion
}
