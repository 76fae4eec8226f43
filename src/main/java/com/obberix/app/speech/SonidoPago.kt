package com.obberix.app.speech

import android.content.Context
import android.media.MediaPlayer
import com.obberix.app.logica.SonidosPago

/**
 * Hace sonar el sonido de pago escogido: el archivo res/raw/pago_<id>. Un id
 * que no está en el catálogo suena como el primero (ver [SonidosPago.de]).
 */
object SonidoPago {

    // Only one payment sound at a time: a new one cuts the one still playing.
    @Volatile private var sonando: MediaPlayer? = null

    fun reproducir(context: Context, id: String) {
        val nombre = "pago_" + SonidosPago.de(id).id
        val recurso = context.resources.getIdentifier(nombre, "raw", context.packageName)
        // A null from create throws here, before the sound still playing is touched.
        val mp = MediaPlayer.create(context, recurso) ?: error("No se pudo abrir $nombre")
        // The old player is released only once the new one has opened.
        sonando?.let { runCatching { it.release() } }
        sonando = mp
        mp.setOnCompletionListener {
            it.release()
            // Identity check: a finished old player must not clear a newer one.
            if (sonando === it) sonando = null
        }
        mp.start()
    }
}
