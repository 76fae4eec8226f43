package com.obberix.app.speech

import android.media.MediaPlayer
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.obberix.app.model.Pago
import java.util.Locale
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class ExploraTest {
    @Test
    fun explora() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-CO"))
        ShadowMediaPlayer.setCreateListener { mp, shadow -> println("CREATE " + shadow.dataSource + " t=" + android.os.SystemClock.uptimeMillis()) }
        var sh: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { mp, shadow -> sh = shadow }
        try { SonidoPago.reproducir(ctx, "monedas") } catch (e: Throwable) { println("SONIDO FALLA " + e) }
        println("SONIDO state=" + sh?.state + " ds=" + sh?.dataSource)
        val s = SpeechManager(ctx)
        shadowOf(Looper.getMainLooper()).idle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        println("tts " + tts + " last=" + shadowOf(tts).lastSpokenText)
        s.anunciarPago(Pago(5, 20000, "2025-01-01", "10:00", "JUAN PEREZ", "nequi", System.currentTimeMillis()))
        shadowOf(Looper.getMainLooper()).idle()
        println("after idle spoken=" + shadowOf(tts).lastSpokenText)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        println("after 800 spoken=" + shadowOf(tts).lastSpokenText + " list=" + shadowOf(tts).spokenTextList)
        println("listener=" + shadowOf(tts).utteranceProgressListener)
    }
}
