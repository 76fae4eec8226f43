/*
 * Compose tests of the AvisosPagoD screen, built on PruebaPantalla. They pick and try payment
 * sounds, download a voice through WorkManager and check that a payment announced by PagoService
 * plays exactly that voice's audio, and try a voice sample with and without a network. accion
 * finds buttons by the label of their click action rather than by visible text, and media players
 * and audio buffers are captured through Robolectric shadows.
 */
package com.obberix.app.ui

import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.obberix.app.config.Configuracion
import com.obberix.app.service.PagoService
import com.obberix.app.speech.AlmacenVoces
import com.obberix.app.speech.SintetizadorPiper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AvisosPagoTest : PruebaPantalla() {

    /**
     * Matches nodes whose OnClick semantics label equals the given text, so buttons can be found
     * by their accessible action label.
     */
    private fun accion(etiqueta: String) =
        SemanticsMatcher("acción «$etiqueta»") { it.config.getOrNull(SemanticsActions.OnClick)?.label == etiqueta }

    @Test
    fun escogeUnSonidoYLoPrueba() {
        // The phone "plays" any file for a second; every player the app creates is kept.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        val sonando = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { mp, _ -> sonando += mp }
        abrir("10203040") { AvisosPagoD(it, onVolver = {}, onNombreNegocio = {}) }

        compose.onNode(accion("Cambiar el sonido del pago")).performScrollTo().performClick()
        // Choosing a sound stores it in the view model and in the settings.
        compose.onNode(accion("Escoger Caja registradora")).performClick()
        assertEquals("caja", vm.sonidoPago)
        assertEquals("caja", Configuracion(app).sonidoPago)

        compose.onNode(accion("Probar el sonido Caja registradora")).performClick()
        // Trying the chosen sound creates one player, which is playing.
        assertEquals(1, sonando.size)
        assertTrue(sonando[0].isPlaying)
        // Trying a sound does not choose it.
        compose.onNode(accion("Probar el sonido Alcancía")).performScrollTo().performClick()
        assertEquals("caja", vm.sonidoPago)
        compose.onNodeWithText("Listo").performScrollTo().performClick()
        // The chosen name can appear more than once, so the first match is checked.
        compose.onAllNodesWithText("Caja registradora")[0].assertExists()
    }

    @Test
    fun escogeLaVozDelCatalogoLaBajaYConEllaSeAnunciaUnPago() {
        // The voice server setting is written in preparar so it is in place before the screen
        // opens.
        abrir("10203040", preparar = { Configuracion(app).servidorVoces = "${servidor.url}/voces/obberix" }) {
            AvisosPagoD(it, onVolver = {}, onNombreNegocio = {})
        }
        compose.onNode(accion("Cambiar la voz")).performScrollTo().performClick()
        // The bundled catalogue lists the stand-in's voice; off wifi, picking it asks first.
        compose.onNodeWithTag("voz_avisos_mini").performClick()
        compose.onNodeWithText("Bajar ahora").performClick()
        // The download runs as the unique work "bajar-voz"; the test driver marks its constraints
        // as met so the test WorkManager runs it.
        val trabajo = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bajar-voz").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(trabajo)
        esperar { vm.vozLista("mini") }
        compose.onNodeWithText("Bajada · funciona sin internet").assertExists()

        // A payment, announced by the service with that voice, reaches the audio track.
        val sonado = ByteArrayOutputStream()
        // Every buffer written to an AudioTrack is added to sonado; both the listener and the
        // final read lock it.
        ShadowAudioTrack.addAudioDataListener { _, datos, _ -> synchronized(sonado) { sonado.write(datos) } }
        val servicio = Robolectric.buildService(PagoService::class.java).create().startCommand(0, 1)
        // Same readiness condition as arrancar in PagoServiceTest: socket held and catch-up done.
        esperar { servidor.sockets.isNotEmpty() && Configuracion(app).cursorPagos != null }
        val pago = servidor.registrarPago(servidor.puntos.single().id, 20_000, pagador = "JUAN PEREZ")
        esperar { pago.confirmadoEn != null }
        // The service is destroyed before the comparison, so no more audio is added.
        servicio.destroy()
        // The expected bytes come from synthesizing the same sentence with the downloaded voice
        // files and speed, then packing each 16-bit sample little-endian.
        val esperado = SintetizadorPiper(AlmacenVoces.modelo(app, "mini"), AlmacenVoces.config(app, "mini")).use {
            val audio = it.sintetizar("Ha recibido un pago de veinte mil pesos, de Juan Perez.", vm.velocidadVoz.largo)
            ByteBuffer.allocate(audio.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(audio) }.array()
        }
        // The bytes must match exactly, so the service spoke that sentence with that voice.
        assertArrayEquals(esperado, synchronized(sonado) { sonado.toByteArray() })
    }

    @Test
    fun elPlayDeUnaVozTraeSuMuestraYLaSuenaSinEscogerlaYSinRedAvisa() {
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        val sonando = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { mp, _ -> synchronized(sonando) { sonando += mp } }
        val pedidos = mutableListOf<String>()
        abrir("10203040", preparar = {
            Configuracion(app).servidorVoces = "${servidor.url}/voces/obberix"
            servidor.registro = { synchronized(pedidos) { pedidos += it } }
        }) { AvisosPagoD(it, onVolver = {}, onNombreNegocio = {}) }
        compose.onNode(accion("Cambiar la voz")).performScrollTo().performClick()

        // With no network and the sample not on the phone, the row says it can't be tried.
        val conexiones = app.getSystemService(ConnectivityManager::class.java)!!
        val red = shadowOf(conexiones)
        // With no active network, and the sample not yet on the phone, pressing play shows a
        // message instead.
        red.setDefaultNetworkActive(false)
        compose.onNodeWithTag("prev_mini").performClick()
        compose.onNodeWithText("Para probarla necesita internet").assertExists()

        // With internet, ▶ fetches the sample from the stand-in and plays that file.
        red.setDefaultNetworkActive(true)
        // The active network is given internet capability, so pressing play again can fetch the
        // sample.
        val conInternet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        red.setNetworkCapabilities(conexiones.activeNetwork, conInternet)
        compose.onNodeWithTag("prev_mini").performClick()
        esperar { synchronized(sonando) { sonando.isNotEmpty() } }
        compose.onNodeWithText("Para probarla necesita internet").assertDoesNotExist()
        // The server's request log shows the sample was fetched with a 200 answer.
        assertTrue(synchronized(pedidos) { "GET /voces/obberix/mini/probar.mp3 -> HTTP/1.1 200 OK" in pedidos })
        val muestra = AlmacenVoces.probar(app, "mini")
        // The single player created plays the file that AlmacenVoces.probar points to.
        assertEquals(DataSource.toDataSource(muestra.path), shadowOf(synchronized(sonando) { sonando.single() }).dataSource)
        // Trying a voice does not choose it.
        assertEquals("telefono", vm.vozAvisos)
    }
}
