package com.obberix.app.speech

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Hace sonar lo que arma la voz propia: muestras de 16 bits, un canal, a
 * [muestreo] por segundo, escritas a medida que se sintetizan.
 */
class ReproductorVoz(private val muestreo: Int) {

    /**
     * The buffer is at least 0.2 s of 16-bit mono audio. For example, at 22050 Hz that is 22050 /
     * 5 * 2 = 8820 bytes.
     */
    private val pista: AudioTrack = AudioTrack.Builder()
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        .setAudioFormat(
            AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setSampleRate(muestreo)
                .build(),
        )
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(
            maxOf(
                AudioTrack.getMinBufferSize(muestreo, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                muestreo / 5 * 2,
            ),
        )
        .build()

    @Volatile private var cortado = false

    // Frames written so far and when playback began, to know when the last one has sounded.
    private var escritos = 0L
    private var inicioNs = 0L

    fun empezar() {
        inicioNs = System.nanoTime()
        pista.play()
    }

    /** Escribe todo el bloque; false si se cortó o la pista lo rechazó. */
    fun escribir(muestras: ShortArray): Boolean {
        // 16-bit PCM goes to the track as little-endian bytes.
        val bytes = ByteBuffer.allocate(muestras.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asShortBuffer().put(muestras) }.array()
        var desde = 0
        while (desde < bytes.size) {
            if (cortado) return false
            val n = pista.write(bytes, desde, bytes.size - desde)
            // A zero or negative result, which is an error code, ends the block instead of looping
            // forever.
            if (n <= 0) return false
            desde += n
        }
        // Counted in samples, which equal frames for mono, so it compares directly with
        // playbackHeadPosition.
        escritos += muestras.size
        return !cortado
    }

    /** Una pausa de [ms] milisegundos en silencio. */
    fun silencio(ms: Int): Boolean = escribir(ShortArray(muestreo * ms / 1000))

    /** Espera a que suene lo escrito y suelta la pista; false si se cortó. */
    fun terminar(): Boolean {
        // The deadline is the audio's own length from the start, on the real clock, with a margin.
        val finNs = inicioNs + (escritos * 1_000_000_000L / muestreo) + MARGEN_NS
        // Ends on a cut, once the head passes the written frames, or at the deadline. For example,
        // 44100 frames at 22050 Hz gives 2 s plus 0.3 s from empezar.
        while (!cortado && pista.playbackHeadPosition < escritos && System.nanoTime() < finNs) {
            Thread.sleep(20)
        }
        val sano = !cortado
        liberar()
        return sano
    }

    /** Corta en seco lo que esté sonando. */
    fun cortar() {
        // Set before pausing so a writer still inside escribir stops at its next check.
        cortado = true
        // pause or flush may throw if the track was already released, and that failure is ignored.
        runCatching {
            pista.pause()
            pista.flush()
        }
    }

    fun liberar() {
        runCatching {
            pista.stop()
            pista.release()
        }
    }

    private companion object {
        const val MARGEN_NS = 300_000_000L
    }
}
