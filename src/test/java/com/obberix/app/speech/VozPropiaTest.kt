package com.obberix.app.speech

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obberix.app.config.Configuracion
import com.obberix.stubs.servidor.ServidorObberix
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

/** A catalogue voice downloaded from the stand-in speaks through SintetizadorPiper and ReproductorVoz. */
@RunWith(RobolectricTestRunner::class)
class VozPropiaTest {

    private val servidor = ServidorObberix().iniciar()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun terminar() = servidor.detener()

    private fun pcm(muestras: ShortArray): ByteArray =
        ByteBuffer.allocate(muestras.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(muestras) }.array()

    @Test
    fun unaVozBajadaDelCatalogoHablaConPiper() {
        val texto = "Ha recibido un pago. Vea sus movimientos."
        servidor.publicarVoz("mini", VozMini.modelo, VozMini.config(texto).toByteArray())
        // The setting points the catalogue and its files at the stand-in.
        Configuracion(app).servidorVoces = "${servidor.url}/voces/obberix"
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        DescargaVoces.bajar(app, "mini", conDatos = true)
        val trabajos = WorkManager.getInstance(app)
        val id = trabajos.getWorkInfosForUniqueWork("bajar-voz").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val hasta = System.nanoTime() + 10_000_000_000L
        while (!trabajos.getWorkInfoById(id).get()!!.state.isFinished && System.nanoTime() < hasta) Thread.sleep(20)
        assertEquals(WorkInfo.State.SUCCEEDED, trabajos.getWorkInfoById(id).get()!!.state)
        assertTrue(AlmacenVoces.lista(app, "mini"))

        val sonado = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, datos, _ -> synchronized(sonado) { sonado.write(datos) } }
        val voz = SpeechManager(app, voz = { "mini" })
        val fin = CountDownLatch(1)
        var bien = false
        voz.decirPrueba(texto, conSonido = false) { bien = it; fin.countDown() }
        assertTrue(fin.await(10, TimeUnit.SECONDS))
        voz.liberar()

        // Each sentence is synthesised on its own, with a short silence between them.
        val esperado = SintetizadorPiper(AlmacenVoces.modelo(app, "mini"), AlmacenVoces.config(app, "mini")).use { s ->
            val (a, b) = SintetizadorPiper.frases(texto).map { s.sintetizar(it, 1f) }
            pcm(a) + ByteArray(s.muestreo * 150 / 1000 * 2) + pcm(b)
        }
        assertTrue(bien)
        assertArrayEquals(esperado, sonado.toByteArray())
    }
}
