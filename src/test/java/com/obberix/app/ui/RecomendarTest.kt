package com.obberix.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecomendarTest : PruebaPantalla() {

    @Test
    fun muestraElCodigoYLosNegociosRecomendados() {
        abrir("10203040", preparar = {
            // A business that signed up with this owner's code and is still in its free trial.
            val referida = servidor.nuevaCuenta("90807060", "Clave-1111", "Luz Gómez", "3115550000", null,
                servidor.cuenta("10203040").id)
            servidor.crearNegocio(referida.documento, "Panadería Luz")
        }) { RecomendarD(it) {} }
        // The code is read from the server because the test server assigns it.
        val codigo = servidor.cuenta("10203040").codigoRecomendar
        esperar { vm.recomendados != null && vm.cuenta != null }
        compose.onNodeWithText(codigo).assertExists()
        // Scrolling makes sure the business is laid out before the summary is checked.
        compose.onNodeWithText("Panadería Luz").performScrollTo()
        compose.onNodeWithText("Ha recomendado 1 negocio: 1 en prueba.").assertExists()
        compose.onNodeWithText("EN PRUEBA GRATIS").assertExists()
    }
}
