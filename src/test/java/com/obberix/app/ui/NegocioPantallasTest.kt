/*
 * Exercises the owner's Cobrar and Negocio screens against the test server, using the shared
 * PruebaPantalla setup in which abrir logs in an owner whose business is Tienda Ana. The Negocio
 * composable below copies how the app chooses between the business list, the new-business form and
 * the bank assistant, along with their dialogs, all driven by view model state. The tests combine
 * taps on the screen with direct reads of the server's records (puntos, casos) and direct view
 * model calls. They wait on hay-based conditions, because server answers arrive on the main
 * looper.
 */
package com.obberix.app.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.obberix.app.logica.QrBreB
import com.obberix.app.network.ApiObberix
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.stubs.servidor.Banco
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Las pantallas de Cobrar y de Negocio del dueño, con un MainViewModel de verdad contra el servidor de stubs/. */
@RunWith(RobolectricTestRunner::class)
// Narrow: under Robolectric a dialog with text fields does not settle on a wider screen.
@Config(qualifiers = "w320dp-h2000dp")
class NegocioPantallasTest : PruebaPantalla() {

    private val doc = "10203040"
    /**
     * Looked up again on every read, by prefix, so it still finds the business after a test
     * renames it "Tienda Ana Centro"; first() throws NoSuchElementException if none matches.
     */
    private val punto get() = servidor.puntos.first { it.nombre.startsWith("Tienda Ana") }

    /**
     * Counts matches instead of asserting one, so it returns false rather than throwing while the
     * text is still missing, and true if it shows more than once.
     */
    private fun hay(texto: String) = compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty()

    /** Lo que AppObberix pone en la pestaña Negocio del dueño: la lista, el alta o el asistente y sus ventanas. */
    @Composable
    private fun Negocio(vm: MainViewModel, onListo: () -> Unit = {}) {
        // Read once per composition; every branch below depends on it.
        val a = vm.asistente
        // An assistant at a step where asistenteDeAntes is false takes the whole screen; with no
        // assistant, a pending alta shows the new-business form; otherwise the business list
        // shows.
        when {
            a != null && !asistenteDeAntes(a.paso) -> AsistenteD(vm, onListo)
            a == null && vm.alta != null -> AltaNegocioD(vm)
            else -> MiNegocioD(vm, null, { _, _ -> }, {})
        }
        // The business dialog opens only when vm.ventanaPunto holds the id of a loaded business.
        vm.ventanaPunto?.let { id -> vm.puntos.firstOrNull { it.id == id }?.let { DialogoPunto(vm, it) } }
        // When asistenteDeAntes is true for the step, the assistant shows as the bank dialog over
        // the screen chosen above.
        if (a != null && asistenteDeAntes(a.paso)) DialogoBanco(vm)
    }

    @Test
    fun daDeAltaUnNegocioConSuUbicacionYConectaSuNequiHastaElPagoDePrueba() {
        var listo = false
        abrir(doc, preparar = {
            // The phone is in Bogotá.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val lm = app.getSystemService(LocationManager::class.java)
            listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER).forEach { p ->
                shadowOf(lm).setProviderEnabled(p, true)
                // Fused and GPS providers both get the same fix stamped with the current time, so
                // the app finds it through either one.
                shadowOf(lm).simulateLocation(Location(p).apply { latitude = 4.6486; longitude = -74.0628; time = System.currentTimeMillis() })
            }
        }) { Negocio(it) { listo = true } }
        esperar { hay("Agregar negocio") }
        compose.onNodeWithText("Agregar negocio").performClick()

        compose.onNodeWithText("Nombre del negocio").performTextInput("Panadería Sol")
        // The Panadería type is saved on the server as "panaderia", as checked below.
        compose.onNodeWithText("Panadería").performClick()
        compose.onNodeWithText("Usar la ubicación del celular").performClick()
        // The city is filled in from the simulated location.
        esperar { vm.alta?.ciudad == "Bogotá" }
        compose.onNodeWithText("Dirección").performTextInput("Calle 10 # 5-20")
        compose.onNodeWithText("SIGUIENTE").performClick()
        // Saving creates the business on the server and moves on to the bank question.
        compose.onNodeWithText("GUARDAR Y CONECTAR SU BANCO").performClick()
        esperar { hay("¿En qué banco le pagan?") }
        // single also checks that exactly one business has this name.
        val nuevo = servidor.puntos.single { it.nombre == "Panadería Sol" }
        assertEquals("Bogotá", nuevo.ciudad)
        assertEquals("Calle 10 # 5-20", nuevo.direccion)
        assertEquals("panaderia", nuevo.tipo)

        compose.onNodeWithText("Nequi").performClick()
        compose.onNodeWithText("Por SMS").performClick()
        compose.onNodeWithText("Sí, ya lo tengo").performClick()
        compose.onNodeWithText("CONTINUAR").performClick()
        esperar { vm.asistente?.paso == "numero" }
        // The request carries the business name in capitals without accents: "Panadería Sol"
        // becomes "PANADERIA SOL".
        assertEquals("PANADERIA SOL", nuevo.solicitud!!.nombreNequi)
        compose.onNodeWithText("YA LO AGREGUÉ").performClick()
        esperar { hay("Haga un pago de prueba") }

        // The test payment reaches the stand-in; the assistant sees the bank active on its next look.
        servidor.registrarPago(nuevo.id, 1_000, pagador = "Ana")
        // Each poll advances the main looper by one second of scheduled time, so the assistant's
        // repeated checks run until one sees the payment.
        esperar { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); hay("¡Listo! Ya avisa") }
        compose.onNodeWithText("LISTO").performClick()
        // LISTO calls onListo and clears the assistant.
        assertTrue(listo)
        assertNull(vm.asistente)
        // The reloaded list must show the new business with at least one active bank.
        esperar { vm.puntos.any { it.id == nuevo.id && it.bancos?.activos?.isNotEmpty() == true } }
        compose.onNodeWithText("Panadería Sol").assertIsDisplayed()
    }

    @Test
    fun silenciaYVuelveAAnunciarUnNegocioYLoEditaEnSuVentana() {
        // The list the screen asks for on opening lands before the switch is touched, so it overwrites no change.
        abrir(doc, preparar = { vm.puntosCargados = false }) { Negocio(it) }
        // puntosCargados turns true again only when the screen's own load answers.
        esperar { vm.puntosCargados && hay("Tienda Ana") }
        // The switch is found by its content description, which includes the business name.
        compose.onNodeWithContentDescription("Anunciar los pagos de Tienda Ana").performClick()
        // The answer to this change lands before the next one is asked.
        esperar { !punto.anuncia && ApiObberix.cliente.dispatcher.runningCallsCount() == 0 && hay("En silencio") }
        Thread.sleep(100)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Anunciar los pagos de Tienda Ana").performClick()
        // The second tap turns announcing back on, both on the server and on screen.
        esperar { punto.anuncia && hay("Anunciando pagos") }

        compose.onNodeWithText("Editar datos").performClick()
        compose.onNodeWithText("Nombre del negocio").performTextClearance()
        compose.onNodeWithText("Guardar").performClick()
        // An empty name is stopped in the window, before anything is sent.
        compose.onNodeWithText("Escriba el nombre del punto.").assertIsDisplayed()
        // performTextInput appends, so the cleared name field ends up holding only the new name.
        compose.onNodeWithText("Nombre del negocio").performTextInput("Tienda Ana Centro")
        compose.onNodeWithText("Dirección").performTextInput("Carrera 7 # 12-40")
        compose.onNodeWithText("Guardar").performClick()
        // Closing the dialog clears ventanaPunto, and the list then shows the new name.
        esperar { vm.ventanaPunto == null && hay("Tienda Ana Centro") }
        // punto matches by prefix, so the renamed business is still found here.
        assertEquals("Tienda Ana Centro", punto.nombre)
        assertEquals("Carrera 7 # 12-40", punto.direccion)
    }

    @Test
    fun pideAyudaEnElAsistenteYAvisaDeUnBancoQueNoEstaEnLaLista() {
        abrir(doc) { Negocio(it) }
        // The seeded business already has Nequi, so the list offers adding another bank.
        esperar { hay("Agregar otro banco") }
        compose.onNodeWithText("Agregar otro banco").performClick()
        esperar { hay("Nequi") }
        compose.onNodeWithText("Nequi").performClick()
        compose.onNodeWithText("Por SMS").performClick()
        compose.onNodeWithText("Sí, ya lo tengo").performClick()
        compose.onNodeWithText("Necesito ayuda").performClick()
        compose.onNodeWithText("El nombre en Nequi está mal escrito").performClick()
        compose.onNodeWithText("PEDIR AYUDA").performClick()
        // That reason needs the name as it was written in Nequi.
        compose.onNodeWithText("Escriba el nombre tal cual sale en Nequi.").assertExists()
        // Typed as "Tienda Anna"; the case stores it in capitals, "TIENDA ANNA".
        compose.onNodeWithText("El nombre que escribió en Nequi").performTextInput("Tienda Anna")
        compose.onNodeWithText("PEDIR AYUDA").performClick()
        esperar { hay("Le escribimos por WhatsApp") }
        // single fails unless exactly one help case was recorded.
        val ayuda = servidor.casos.single { it.optString("tipo") == "ayuda" }
        assertEquals(punto.id, ayuda.getLong("puntoId"))
        assertEquals("nombre_diferente", ayuda.getString("motivo"))
        assertEquals("TIENDA ANNA", ayuda.getString("nombreEnNequi"))
        // The case records the step as labelled in the assistant, price included.
        assertEquals("Agregar banco ($5.000)", ayuda.getString("paso"))
        compose.onNodeWithText("VOLVER AL PASO").performClick()
        compose.onNodeWithText("¿Cómo se llama su negocio en Nequi?").assertExists()

        // Moves the assistant straight back to the bank choice, with no tap.
        vm.pasoBanco("banco")
        esperar { hay("Mi banco no está en la lista") }
        compose.onNodeWithText("Mi banco no está en la lista").performClick()
        compose.onNodeWithText("Davivienda").performClick()
        compose.onNodeWithText("Su nombre").performTextInput("Ana Pérez")
        // Spaces are dropped: "300 123 4567" is stored as "3001234567".
        compose.onNodeWithText("Su celular").performTextInput("300 123 4567")
        compose.onNodeWithText("AVISARME").performClick()
        // Without the owner's consent nothing is sent.
        compose.onNodeWithText("Para escribirle necesitamos su autorización.").assertIsDisplayed()
        // onNode needs exactly one toggleable node, which here is the consent switch.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("AVISARME").performClick()
        esperar { hay("¡Listo! Le escribimos") }
        // A second kind of case, "interesado", holds the bank id in lowercase and the phone.
        val caso = servidor.casos.single { it.optString("tipo") == "interesado" }
        assertEquals("davivienda", caso.getString("banco"))
        assertEquals("3001234567", caso.getString("telefono"))
    }

    /**
     * One TLV field: id, the value's length written with at least two digits, then the value;
     * tlv("59", "Tienda Ana") gives "5910Tienda Ana".
     */
    private fun tlv(id: String, v: String) = id + "%02d".format(v.length) + v

    @Test
    fun cobrarLlevaANegocioSinBancoYMuestraElQrCuandoLoHay() {
        var aNegocio = false
        // The business has no bank yet; it changes only after CobrarD's own loads have answered.
        abrir(doc, preparar = { punto.bancos.clear(); vm.puntosCargados = false }) { CobrarD(it, {}, { aNegocio = true }) }
        // With no bank, the Cobrar screen offers a way to Negocio, whose callback sets aNegocio.
        esperar { vm.puntosCargados && hay("IR A MI NEGOCIO") }
        compose.onNodeWithText("IR A MI NEGOCIO").performClick()
        assertTrue(aNegocio)

        // The business gets its Nequi and its charging QR.
        val base = tlv("00", "01") + tlv("26", tlv("00", "CO.COM.NEQ.LLA") + tlv("01", "@tienda.ana")) + tlv("59", "Tienda Ana") + "6304"
        // Changes the server's record directly; the app sees the change only after the reload
        // below.
        punto.apply {
            bancos += Banco("nequi", "Nequi", "sms", "TIENDA ANA", null, null, "sms")
            // The QR text is the base, which ends in "6304", followed by QrBreB.crc of the base's
            // UTF-8 bytes, stored under "nequi/sms".
            qr["nequi/sms"] = base + QrBreB.crc(base.toByteArray(Charsets.UTF_8))
        }
        // Reloads the QR list so the screen picks up the new QR.
        vm.cargarQr()
        // The key from field 26 of the QR is shown on screen.
        esperar { hay("Llave @tienda.ana") }
        compose.onNodeWithText("Pague aquí").assertIsDisplayed()
        compose.onNodeWithText("Compartir QR del negocio").assertIsDisplayed()
    }
}
