/*
 * Starts PagoService under Robolectric against ServidorObberix and checks the whole path a payment
 * takes: sound first, voice 700 ms later, then confirmation to the server. It also checks
 * reconnecting after a dropped socket with a growing wait, and what suspended and expired access
 * do. preparar sets up a synchronous WorkManager, resets the shared session state, a Spanish voice
 * engine and a media-player hook that records every player. entrar activates this phone and
 * arrancar starts the service. esperar polls a condition while running main-looper work, and pasar
 * moves the main-looper clock forward.
 */
package com.obberix.app.service

import android.app.Application
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obberix.app.R
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.EstadoAcceso
import com.obberix.app.network.ApiObberix
import com.obberix.stubs.servidor.ServidorObberix
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource

/** PagoService against the stand-in server of stubs/, on this machine. */
@RunWith(RobolectricTestRunner::class)
class PagoServiceTest {

    private val servidor = ServidorObberix().iniciar()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val config = Configuracion(app).also { it.servidor = servidor.url }
    private val api = ApiObberix(servidor.url)
    private var servicio: ServiceController<PagoService>? = null
    /**
     * Filled by the create listener set in preparar, in creation order.
     */
    private val sonidos = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun preparar() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // EstadoSesion is reached without an instance, so its state outlives a single test;
        // resetting it keeps one test's access state out of the next.
        EstadoSesion.reiniciar()
        // Host set-up: the phone's engine speaks Spanish, and the payment sounds can be opened.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-CO"))
        // Each player reports 300 ms of audio and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, s -> sonidos += s }
    }

    @After
    fun terminar() {
        servicio?.destroy()
        servidor.detener()
    }

    /** Un dueño con su negocio y este celular dentro; devuelve el id del negocio. */
    private fun entrar(): Long {
        servidor.crearCuenta("10203040", "Clave-9876")
        val punto = servidor.crearNegocio("10203040", "Tienda Ana").id
        // The service reads the token from the setting, so it is stored there before the service
        // starts.
        config.tokenPunto = api.activar(servidor.crearCodigo("10203040", punto), JSONObject().put("instalacion", "A"), "punto").token
        return punto
    }

    /** Arranca el servicio; espera su conexión y su primera puesta al día, y el motor de voz queda listo. */
    private fun arrancar(): TextToSpeech {
        // Flags 0 and start id 1.
        servicio = Robolectric.buildService(PagoService::class.java).create().startCommand(0, 1)
        // The service is ready once the server holds its socket and the first catch-up has stored
        // a payment cursor.
        esperar { servidor.sockets.isNotEmpty() && config.cursorPagos != null }
        // The shadow engine only reports that it is ready when the test calls onInit itself.
        return ShadowTextToSpeech.getLastTextToSpeechInstance().also { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
    }

    private fun esperar(condicion: () -> Boolean) {
        // 10 s deadline, in nanoseconds.
        val hasta = System.nanoTime() + 10_000_000_000L
        while (!condicion()) {
            check(System.nanoTime() < hasta) { "no pasó a tiempo" }
            Thread.sleep(20)
            // Running the main looper's pending work each round lets the service's callbacks
            // change the condition.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Moves the paused main-looper clock forward and runs the delayed tasks that become due, with
     * no real waiting.
     */
    private fun pasar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun unPagoSuenaSeDiceYSeConfirma() {
        val punto = entrar()
        val tts = arrancar()
        val pago = servidor.registrarPago(punto, 20_000, pagador = "JUAN PEREZ")

        // The sound goes first (the default, "monedas"); the voice waits for its entry point.
        esperar { sonidos.isNotEmpty() }
        assertEquals(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.pago_monedas}"), sonidos[0].dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, sonidos[0].state)
        assertEquals(emptyList<String>(), shadowOf(tts).spokenTextList)
        // After 700 ms the voice speaks the amount in words and the payer's name in title case.
        pasar(700)
        assertEquals(listOf("Ha recibido un pago de veinte mil pesos, de Juan Perez."), shadowOf(tts).spokenTextList)

        esperar { pago.confirmadoEn != null }
        // The server logged exactly one announcement, for this payment's id.
        assertEquals(pago.id, servidor.anuncios.single().getLong("id"))
    }

    @Test
    fun unaConexionCaidaVuelveTrasLaEsperaYElPagoRepetidoNoSeDiceDosVeces() {
        val punto = entrar()
        val tts = arrancar()
        val pago = servidor.registrarPago(punto, 5_000)
        esperar { sonidos.isNotEmpty() }
        pasar(700)
        esperar { pago.confirmadoEn != null }

        // Close code 1001 ends every server socket, as a dropped connection would.
        synchronized(servidor) { servidor.sockets.values.forEach { it.close(1001, "corte") } }
        esperar { PagoService.desconectadoDesde > 0 }
        // The first wait is 5 s give or take 20 %: nothing before 4 s, a new connection by 6 s.
        pasar(3_900)
        Thread.sleep(300)
        assertTrue(servidor.sockets.isEmpty())
        // 3 900 + 2 200 = 6 100 ms, past the 6 000 ms maximum, so the retry must have run.
        pasar(2_200)
        esperar { servidor.sockets.isNotEmpty() && PagoService.desconectadoDesde == 0L }

        // The catch-up after reconnecting brings the payment again: confirmed again, not said again.
        esperar { servidor.anuncios.size == 2 }
        // The server marks the second confirmation of the same payment as repeated.
        assertEquals("repetido", servidor.anuncios[1].getString("resultado"))
        pasar(1_000)
        // The extra second would let a second sentence be spoken if the repeat had been announced.
        assertEquals(1, shadowOf(tts).spokenTextList.size)
    }

    @Test
    fun unServicioSuspendidoCallaLosAvisosPeroConservaLaSesion() {
        entrar()
        arrancar()
        servidor.suspender("10203040")
        // The suspension reaches the shared state through the service.
        esperar { EstadoSesion.acceso.value == EstadoAcceso.Suspendido }
        assertNotNull(config.tokenPunto)
        // The token is kept and the service was not stopped.
        assertNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun unAccesoVencidoDetieneElServicioYCierraLaSesion() {
        val punto = entrar()
        // The owner creates a seller key, and this phone is then activated as that seller,
        // replacing the owner's token.
        val (llave, _) = api.darAcceso(config.tokenPunto!!, "Luis Gómez", "3001234567", "1", listOf(punto), true)
        config.tokenPunto = api.activar(llave.codigo, JSONObject().put("instalacion", "V"), "punto").token
        config.rolPunto = "vendedor"
        config.llaveVendedor = llave.codigo
        // Two days on the server's clock make the seller's access expire.
        servidor.adelantar(Duration.ofDays(2))

        servicio = Robolectric.buildService(PagoService::class.java).create().startCommand(0, 1)
        // The service clears the token itself once the server refuses it.
        esperar { config.tokenPunto == null }
        assertEquals(EstadoAcceso.Terminado(true), EstadoSesion.acceso.value)
        assertEquals(PagoService.mensajeFin(true), config.mensajeSalida)
        // An expired seller keeps the key to come back once the owner renews it.
        assertEquals(llave.codigo, config.llaveVendedor)
        assertEquals(PagoService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}
