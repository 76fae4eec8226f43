package com.obberix.app.speech

import android.content.Context
import android.media.MediaPlayer
import com.obberix.app.logica.VozObberix

/**
 * La muestra grabada de cada voz del catálogo (probar.mp3), para oírla antes
 * de escogerla.
 */
object MuestraVoz {

    // Only one sample at a time: a new one cuts the previous.
    @Volatile private var sonando: MediaPlayer? = null

    /** La muestra ya está en el celular. */
    fun lista(context: Context, voz: VozObberix): Boolean = AlmacenVoces.probar(context, voz.id).isFile

    /** Baja las muestras que falten; una que falla no detiene las demás. */
    fun prepararTodas(context: Context, voces: List<VozObberix>) {
        // Each failure is swallowed, so the caller never learns which samples are missing.
        voces.forEach { runCatching { DescargaVoces.descargar(context, it) } }
    }

    /** Hace sonar la muestra, bajándola si hace falta. false si no se pudo. */
    fun sonar(context: Context, voz: VozObberix): Boolean = runCatching {
        DescargaVoces.descargar(context, voz)
        val mp = MediaPlayer()
        mp.setDataSource(AlmacenVoces.probar(context, voz.id).path)
        mp.prepare()
        // The previous player is released only after the new one has prepared, so a sample that
        // fails to load leaves the previous one playing.
        sonando?.let { runCatching { it.release() } }
        sonando = mp
        mp.setOnCompletionListener {
            it.release()
            // Identity check: an older player finishing late must not clear a newer one that is
            // playing.
            if (sonando === it) sonando = null
        }
        mp.start()
    }.isSuccess
}
