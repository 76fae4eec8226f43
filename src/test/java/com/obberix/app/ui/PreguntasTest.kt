package com.obberix.app.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Checks the questions screen's search after an owner logs in: typed words narrow the list down to
 * the matching question and its answer.
 */
@RunWith(RobolectricTestRunner::class)
class PreguntasTest : PruebaPantalla() {

    @Test
    fun laBusquedaEncuentraLaPreguntaConSuRespuesta() {
        // Neither callback is exercised; both are empty.
        abrir("10203040") { PreguntasD(it, onNuevaSolicitud = {}, onVolver = {}) }
        compose.onNodeWithText("¿El aviso de ObbeRix confirma que el pago entró?").assertExists()
        // Words in any order and without accents.
        compose.onNode(hasSetTextAction()).performTextInput("tarde aviso")
        compose.onNodeWithText("¿El aviso de ObbeRix confirma que el pago entró?").assertDoesNotExist()
        // The only match comes open.
        compose.onNodeWithText("¿Por qué a veces el aviso llega tarde?").assertExists()
        // The answer is matched as a substring of the longer text shown.
        compose.onNodeWithText("Depende de que Nequi o el banco envíen el aviso a tiempo", substring = true).assertExists()
    }
}
