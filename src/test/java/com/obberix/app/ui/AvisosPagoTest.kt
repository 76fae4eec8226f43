package com.obberix.app.ui

import android.media.MediaPlayer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obberix.app.config.Configuracion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo

@RunWith(RobolectricTestRunner::class)
class AvisosPagoTest : PruebaPantalla() {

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
        compose.onNode(accion("Escoger Caja registradora")).performClick()
        assertEquals("caja", vm.sonidoPago)
        assertEquals("caja", Configuracion(app).sonidoPago)

        compose.onNode(accion("Probar el sonido Caja registradora")).performClick()
        assertEquals(1, sonando.size)
        assertTrue(sonando[0].isPlaying)
        // Trying a sound does not choose it.
        compose.onNode(accion("Probar el sonido Alcancía")).performScrollTo().performClick()
        assertEquals("caja", vm.sonidoPago)
        compose.onNodeWithText("Listo").performScrollTo().performClick()
        compose.onAllNodesWithText("Caja registradora")[0].assertExists()
    }
}
