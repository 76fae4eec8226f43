/*
 * Compose screen tests built on PruebaPantalla, whose abrir, compose, vm, servidor and esperar
 * open a screen as the given user against the test server. They cover changing how this phone
 * announces payments, logging out only after a confirmation, and showing the server's data policy.
 */
package com.obberix.app.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obberix.app.config.Configuracion
import com.obberix.app.config.ModoAviso
import com.obberix.stubs.servidor.ServidorObberix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AjustesTest : PruebaPantalla() {

    @Test
    fun cambiaElModoDeAvisoDeEsteCelular() {
        abrir("10203040") { PantallaAjustes(it, acciones, onPerfil = null) }
        compose.onNodeWithText("Solo las monedas").performClick()
        assertEquals(ModoAviso.MONEDAS, vm.modoAviso)
        // A new Configuracion reads what was stored, which shows the choice was saved and not only
        // held in the view model.
        assertEquals(ModoAviso.MONEDAS, Configuracion(app).modoAviso)
        compose.onNodeWithText("La voz está apagada solo en este celular", substring = true).assertExists()
    }

    @Test
    fun cerrarSesionPreguntaAntes() {
        abrir("10203040") { PantallaAjustes(it, acciones, onPerfil = null) }
        compose.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        compose.onNodeWithText("¿Cerrar sesión?").assertIsDisplayed()
        // Preguntar no cierra nada: la sesión sigue en el celular y en el servidor.
        assertNotNull(Configuracion(app).tokenPunto)
        // The server holds the one session opened by abrir until the confirmation is pressed.
        assertEquals(1, servidor.sesiones.size)
        compose.onNodeWithText("CERRAR SESIÓN").performClick()
        esperar { Configuracion(app).tokenPunto == null }
        assertEquals(0, servidor.sesiones.size)
    }

    @Test
    fun laFilaDePoliticaMuestraLaPoliticaDelServidor() {
        abrir("10203040") { AppObberix(it, acciones) }
        // "Ajustes" matches more than one node; the first one is clicked.
        compose.onAllNodesWithText("Ajustes")[0].performClick()
        compose.onNodeWithText("Política de tratamiento de datos").performScrollTo().performClick()
        esperar { vm.politica != null }
        compose.onNodeWithText(ServidorObberix.POLITICA.texto).assertIsDisplayed()
        compose.onNodeWithText("Cerrar").performClick()
        // Closing the dialog removes the policy text from the screen.
        compose.onNodeWithText(ServidorObberix.POLITICA.texto).assertDoesNotExist()
    }
}
