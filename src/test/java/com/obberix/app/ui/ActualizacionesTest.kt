package com.obberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obberix.app.network.ApiObberix
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActualizacionesTest : PruebaPantalla() {

    @Test
    fun laVersionDelServidorSeEncuentraYSuFirmaSeRechaza() {
        // Collects every request line the test server logs, so the update check can be confirmed
        // as actually sent.
        val pedidos = mutableListOf<String>()
        // The activity's "update" action downloads the version on screen.
        val conDescarga = Acciones({}, { vm.descargarActualizacion {} }, {}, {}, {}, {})
        abrir("10203040", preparar = { servidor.registro = { pedidos += it } }) { Column { ActualizacionesAj(it, conDescarga) } }

        compose.onNodeWithText("Buscar actualizaciones").performClick()
        // The search answers asynchronously, so this waits for its result text before asserting.
        esperar { vm.resultadoBusqueda != null }
        // The stand-in offers 3.12.2, but its manifest is not signed with the app's key, so the
        // search does not offer it.
        assertTrue(pedidos.any { it.startsWith("GET /v1/app/actualizacion") && it.endsWith("200 OK") })
        assertNull(vm.versionNueva)
        assertEquals("Tiene la versión más reciente.", vm.resultadoBusqueda)
        compose.onNodeWithText("Su app está al día").assertExists()

        // The same offer, put on the screen as it came from the stand-in: downloading checks the
        // signature again and installs nothing.
        val oferta = ApiObberix(servidor.url).actualizacion(null)!!
        assertEquals("3.12.2", oferta.versionName)
        // runOnIdle sets the value on the UI thread once Compose is idle.
        compose.runOnIdle { vm.versionNueva = oferta }
        compose.onNodeWithText("Hay una versión nueva").assertExists()
        compose.onNodeWithText("Descargar e instalar").performClick()
        esperar { vm.mensajeActualizacion != null && vm.progresoDescarga == null }
        compose.onNodeWithText("No se pudo instalar").assertExists()
        compose.onNodeWithText("La actualización no es válida (firma no válida). No se instaló nada.").assertExists()
        assertNull(vm.apkDescargado)
        // Nothing may be left behind: both a missing folder (null listing) and an empty one pass.
        assertTrue(File(app.filesDir, "actualizacion").listFiles().isNullOrEmpty())
    }
}
