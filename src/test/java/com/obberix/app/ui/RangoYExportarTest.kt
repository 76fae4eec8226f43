package com.obberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obberix.app.logica.Rango
import com.obberix.app.viewmodel.EstadoExportacion
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.app.viewmodel.Pestana
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RangoYExportarTest : PruebaPantalla() {

    /** Un pago de hoy y otro de hace diez días en el negocio del dueño. */
    private fun pagos() {
        // abrir created exactly one business, so single() fails if setup ever makes more.
        val punto = servidor.puntos.single().id
        servidor.registrarPago(punto, 15_000, "nequi", "Ana Pérez")
        // Ten days ago by the server's clock falls outside the last 7 days but inside 30.
        servidor.registrarPago(punto, 8_000, "nequi", "Luis Díaz", servidor.ahora().minus(Duration.ofDays(10)))
    }

    @Test
    fun unAtajoAplicaElRangoYTraeSusPagos() {
        abrir("10203040", ::pagos) { Column { SelectorRango(it) } }
        // The shortcut is found by the label of its click action, not by its visible text.
        compose.onNode(SemanticsMatcher("Ver Últimos 7 días") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "Ver Últimos 7 días"
        }).performClick()
        assertEquals(Rango.ultimos7(MainViewModel.hoy()), vm.rango)
        assertEquals(Pestana.RANGO, vm.pestana)
        // Both flags are needed: rangoConsultado alone can hold while a load is still running.
        esperar { vm.rangoConsultado && !vm.cargandoRango }
        // Only today's payment falls in the last seven days.
        assertEquals(listOf("Ana Pérez"), vm.pagosRango.map { it.pagador })
        compose.onNodeWithText("(7 días)", substring = true).assertExists()
    }

    @Test
    fun exportaElRangoAExcel() {
        abrir("10203040", ::pagos) {
            DialogoExportar(it) {}
        }
        // Thirty days back covers both payments, hence "2 pagos" below.
        compose.runOnIdle { vm.aplicarRango(MainViewModel.hoy().minusDays(30), MainViewModel.hoy()) }
        compose.onNodeWithText("Sin búsqueda").assertExists()
        compose.onNodeWithText("EXCEL (.xlsx)").performClick()
        esperar { vm.exportacion is EstadoExportacion.Lista }
        val lista = vm.exportacion as EstadoExportacion.Lista
        compose.onNodeWithText("✓ Listo: ${lista.archivo.name}").assertExists()
        compose.onNodeWithText("2 pagos", substring = true).assertExists()
        // An xlsx file is a zip.
        assertTrue(lista.archivo.readBytes().take(2) == "PK".toByteArray().toList())
    }
}
