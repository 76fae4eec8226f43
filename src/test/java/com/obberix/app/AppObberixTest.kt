/*
 * Runs the whole app under Robolectric against a local test server, driving the Compose UI through
 * the owner's flows and checking both screen text and server state. A rule chain first sets up a
 * synchronous WorkManager, points the stored config at the server and resets session state, and
 * only then launches MainActivity. After each test, the server is stopped, and so is the payment
 * service if one was built. Helpers wait by pumping the main looper until a condition holds, then
 * find nodes by text, scroll and click. Most tests start from dentro(), which creates an account
 * and a business and activates this phone with a fresh key.
 */
package com.obberix.app

import android.app.Application
import android.content.Intent
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.obberix.app.config.Configuracion
import com.obberix.app.service.EstadoSesion
import com.obberix.app.service.PagoService
import com.obberix.app.util.Formato
import com.obberix.stubs.servidor.ServidorObberix
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** La app como la arma MainActivity (AppObberix), contra el servidor de prueba de stubs/ en este equipo. */
@RunWith(RobolectricTestRunner::class)
// 320 dp wide: wider, a text field in a Dialog window never lets Compose go idle under Robolectric.
@Config(qualifiers = "w320dp-h2000dp")
class AppObberixTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own server, started before the
     * rule's before() reads its url.
     */
    private val servidor = ServidorObberix().iniciar()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val compose = createAndroidComposeRule<MainActivity>()
    private var servicio: ServiceController<PagoService>? = null

    /** Antes de que arranque la actividad: la app apunta al servidor de prueba. */
    @get:Rule val reglas: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The outer rule wraps the compose rule, so this setup runs before the activity is
        // launched.
        override fun before() {
            // The test WorkManager must be in place before the activity starts, so any work
            // enqueued at startup goes to it; the synchronous executor runs that work on the
            // calling thread.
            WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
            Configuracion(app).servidor = servidor.url
            EstadoSesion.reiniciar()
            // The default factory keeps, in a static, the Application of the first test of this
            // JVM; MainActivity's view model must get this test's one.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }).around(compose)

    /**
     * Runs after every test, pass or fail, so no service or server is left running into the next
     * one.
     */
    @After
    fun detener() {
        servicio?.destroy()
        servidor.detener()
    }

    private val doc = "10203040"
    private val clave = "Clave-9876"

    /** Deja correr el hilo principal (ahí vuelven las respuestas del servidor) hasta que [listo] se cumpla. */
    private fun esperar(listo: () -> Boolean) {
        // Gives up after 10 seconds, failing with every text on screen to show where the flow
        // stuck.
        val fin = System.currentTimeMillis() + 10_000
        while (!listo()) {
            check(System.currentTimeMillis() < fin) { "no pasó a tiempo; en la pantalla: " + textos() }
            // Robolectric does not run the main looper by itself, so each round runs what is
            // queued on it; the short sleep lets other threads make progress between rounds.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // Once the condition holds, lets Compose settle so the next assertion sees the final UI.
        compose.waitForIdle()
    }

    /**
     * Gathers the text of every semantics node under every root, dialog windows included, walking
     * the children recursively; it is used only in the timeout message.
     */
    private fun textos(): List<String> = compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap { r ->
        fun t(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { t(it) }
        t(r)
    }

    private fun hay(texto: String, parte: Boolean = false) =
        compose.onAllNodesWithText(texto, substring = parte).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitForIdle runs before each look, so the text is searched in a settled tree.
     */
    private fun verTexto(texto: String, parte: Boolean = false) = esperar { compose.waitForIdle(); hay(texto, parte) }

    private fun tocar(texto: String) {
        val nodo = compose.onNodeWithText(texto)
        // Only what sits in a scrolling column needs to be brought into view.
        runCatching { nodo.performScrollTo() }
        nodo.performClick()
    }

    /**
     * Replaces, rather than appends to, the text of the field found by that text, so a second call
     * overwrites a wrong value, as the password tests do.
     */
    private fun escribir(rotulo: String, texto: String) = compose.onNodeWithText(rotulo).performTextReplacement(texto)

    /** La cuenta de Ana con "Tienda Ana" (Nequi activo); devuelve el id del negocio. */
    private fun cuenta(): Long {
        servidor.crearCuenta(doc, clave, nombre = "Ana Pérez")
        return servidor.crearNegocio(doc, "Tienda Ana").id
    }

    /** Ana ya entró en este celular con una llave de su negocio: Inicio a la vista. */
    private fun dentro(): Long {
        val punto = cuenta()
        // Activation is called directly on the view model on the UI thread, skipping the welcome
        // screen; the test waits until the callback reports true.
        val vm = compose.activity.viewModel
        var listo = false
        compose.runOnUiThread { vm.activar(servidor.crearCodigo(doc, punto)) { listo = it } }
        esperar { listo }
        verTexto("Pagos de hoy")
        return punto
    }

    @Test
    fun seActivaAceptaLosTerminosYUnPagoSeAnunciaYSeVe() {
        val punto = cuenta()
        // The terms changed since she accepted them.
        servidor.cuenta(doc).versionTerminos = "2024-1"
        verTexto("Bienvenido a ObbeRix")
        tocar("ENTRAR CON UNA LLAVE")
        compose.onNodeWithText("Llave").performTextInput(servidor.crearCodigo(doc, punto))
        tocar("ENTRAR")

        verTexto("Términos del servicio")
        // Waits for the terms to be held by the view model before tapping ACEPTO.
        esperar { compose.activity.viewModel.terminos != null }
        tocar("ACEPTO")
        // Acceptance counts only once the server stores its current terms version for the account.
        esperar { servidor.cuenta(doc).versionTerminos == ServidorObberix.TERMINOS.version }
        verTexto("Pagos de hoy")
        assertTrue(hay("Tienda Ana"))

        // MainActivity started the payment service for the session; the host runs it.
        val intento: Intent = shadowOf(app).nextStartedService
        // Robolectric only records the start request; the test builds and starts the service
        // itself from that same intent.
        assertEquals(PagoService::class.java.name, intento.component?.className)
        // Making es-CO available and giving every media file a 300 ms length with no preparation
        // delay lets speech and sound work under Robolectric.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-CO"))
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        servicio = Robolectric.buildService(PagoService::class.java, intento).create().startCommand(0, 1)
        // Ready once the service has a socket open to the server and has stored a payment cursor.
        esperar { servidor.sockets.isNotEmpty() && Configuracion(app).cursorPagos != null }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow does not call the init listener by itself, so the test reports SUCCESS to it.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        verTexto("Conectado: los pagos se anuncian")

        val pago = servidor.registrarPago(punto, 20_000, pagador = "JUAN PEREZ")
        verTexto("¡Pago recibido!")
        assertTrue(hay("Juan Perez"))
        assertTrue(hay("$ " + Formato.pesos(20_000)))
        // Advances the main looper's clock by 700 ms so delayed work queued after the payment runs
        // before the spoken text is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        // The payer's upper-case "JUAN PEREZ" is spoken as "Juan Perez", and 20 000 is spoken in
        // words.
        assertEquals(listOf("Ha recibido un pago de veinte mil pesos, de Juan Perez."), shadowOf(tts).spokenTextList)
        // The test ends only after the server records the payment as confirmed.
        esperar { pago.confirmadoEn != null }
    }

    @Test
    fun cambiaDePlanYAvisaQueYaPagoSinQuedarPagado() {
        dentro()
        tocar("Mi plan")
        verTexto("ObbeRix Plus")
        // The cards go Básico (hers), Plus, Pro.
        compose.onAllNodesWithText("Cambiar a este plan")[0].performScrollTo().performClick()
        verTexto("SÍ, CAMBIAR")
        assertTrue(hay("Empieza ya y no cuesta nada mientras dure su prueba gratis", parte = true))
        tocar("SÍ, CAMBIAR")
        verTexto("✓ Ya tiene ObbeRix Plus.")
        assertEquals("plus", servidor.cuenta(doc).plan)
        tocar("ENTENDIDO")

        tocar("Ya pagué")
        tocar("Sí, ya pagué")
        verTexto("Ya nos avisó que pagó: ObbeRix lo está confirmando.", parte = true)
        // The server keeps the reported amount as the second value of yaPague: 24 900 for Plus.
        assertEquals(24_900L, servidor.cuenta(doc).yaPague?.second)
        // Reporting a payment pays nothing: the trial goes on, waiting for ObbeRix.
        assertNull(servidor.cuenta(doc).pagadoHasta)
        assertTrue(hay("Recibimos su aviso de pago de $" + Formato.pesos(24_900), parte = true))
        assertTrue(hay("Cómo pagar"))
    }

    @Test
    fun cambiaElCorreoYLaContrasenaQueNoAceptaUnaActualEquivocada() {
        dentro()
        compose.onNodeWithContentDescription("Mi perfil").performClick()
        verTexto("Ana Pérez")
        tocar("Cambiar")
        escribir("Correo electrónico", "ana@tienda.co")
        tocar("Guardar")
        // The window closes once the server has answered.
        esperar { !hay("Correo electrónico") }
        verTexto("ana@tienda.co")
        assertEquals("ana@tienda.co", servidor.cuenta(doc).correo)

        tocar("Cambiar contraseña")
        escribir("Contraseña actual", "otra-clave")
        escribir("Contraseña nueva", "Nueva-4321")
        escribir("Repita la nueva", "Nueva-4321")
        tocar("CAMBIAR")
        verTexto("La contraseña actual no es correcta.")
        // Only the current password is rewritten; the two new-password fields keep their values
        // from the first attempt.
        escribir("Contraseña actual", clave)
        tocar("CAMBIAR")
        verTexto("Listo: su contraseña cambió.")
        // Compares against the server's own hash of the new password, not the raw text.
        assertEquals(servidor.claveHash(doc, "Nueva-4321"), servidor.cuenta(doc).claveHash)
    }

    @Test
    fun leDaAccesoAUnVendedorConSuLlavePorWhatsAppYSeLoQuita() {
        dentro()
        tocar("Vendedores")
        tocar("Dar acceso a un vendedor")
        escribir("Nombre del vendedor", "Luis Gómez")
        escribir("Celular", "3101234567")
        tocar("El vendedor me autorizó a dar su nombre y su celular a ObbeRix.")
        tocar("Guardar")
        verTexto("La llave de Luis Gómez")
        // single() also checks that exactly one seller was created.
        val llave = servidor.vendedores.single().codigo
        assertTrue(hay(llave))
        tocar("Enviar por WhatsApp")
        val chat = shadowOf(compose.activity).nextStartedActivity.dataString!!
        // The 10-digit phone goes out with 57 in front, giving 573101234567, and the key is inside
        // the message text; chat is the failure message.
        assertTrue(chat, chat.startsWith("https://wa.me/573101234567?text=") && chat.contains(llave))
        tocar("Listo")

        verTexto("Luis Gómez")
        tocar("Quitar")
        // The confirm button is in the dialog and is clicked directly, without scrolling.
        compose.onNodeWithText("Sí, quitar").performClick()
        verTexto("Todavía no tiene vendedores.")
        // The seller stays on the server after removal, but none is vigente any longer.
        assertTrue(servidor.vendedores.none { it.vigente })
    }

    @Test
    fun cierraLaSesionDeOtroCelular() {
        val punto = dentro()
        // Another phone of hers enters with a second key.
        servidor.crearCodigo(doc, punto).let { com.obberix.app.network.ApiObberix(servidor.url).activar(it, org.json.JSONObject(), "punto") }
        tocar("Celulares")
        verTexto("Usa 2 de 2 celulares de su plan.")
        assertTrue(hay("ESTE DISPOSITIVO"))
        tocar("Cerrar")
        compose.onNodeWithText("Sí, cerrar").performClick()
        verTexto("Usa 1 de 2 celulares de su plan.")
        // Closing the other phone's session leaves only this phone's session on the server.
        assertEquals(1, servidor.sesiones.size)
    }

    @Test
    fun leeUnMensajeYVaALoQueLeProponeSuBoton() {
        dentro()
        val id = servidor.enviarMensaje(doc, "Su plan cambió de precio", listOf("Desde junio el Básico cuesta menos."),
            accion = "mi_plan", boton = "Ver mi plan")
        compose.onNodeWithContentDescription("Mensajes").performClick()
        verTexto("Su plan cambió de precio")
        tocar("Su plan cambió de precio")
        verTexto("Desde junio el Básico cuesta menos.")
        // Opening the message must mark it read on the server; the list is read while holding the
        // server's lock.
        esperar { synchronized(servidor) { servidor.mensajes.first { it.id == id }.leidoPor.isNotEmpty() } }
        tocar("Ver mi plan")
        verTexto("Cambiar a este plan", parte = true)
    }

    @Test
    fun abreUnaSolicitudVeLaRespuestaYLaCierra() {
        dentro()
        tocar("Solicitudes")
        tocar("Nueva solicitud")
        tocar("Mi plan o mi pago")
        escribir("Cuéntenos qué necesita", "¿Puedo pagar dos meses juntos?")
        tocar("Enviar")
        verTexto("Recibimos su solicitud", parte = true)
        esperar { compose.activity.viewModel.solicitudes?.solicitudes?.isNotEmpty() == true }
        val codigo = servidor.solicitudes.single().codigo
        // Choosing "Mi plan o mi pago" is stored on the server under the topic "plan".
        assertEquals("plan", servidor.solicitudes.single().tema)

        servidor.responderSolicitud(codigo, "Sí, con la misma llave.")
        tocar("Ver mis solicitudes")
        verTexto("ObbeRix: Sí, con la misma llave.")
        // Seeing the answer marks it seen.
        esperar { !servidor.solicitudes.single().nueva }
        tocar("Cerrar la solicitud")
        verTexto("Cerrada por usted")
        // Closing from the app sets the server's state to "cerrada".
        assertEquals("cerrada", servidor.solicitudes.single().estado)
    }

    @Test
    fun pideEliminarLaCuentaConSuContrasena() {
        dentro()
        compose.onNodeWithContentDescription("Mi perfil").performClick()
        verTexto("Ana Pérez")
        tocar("Eliminar mi cuenta")
        verTexto("¿Por qué se va?")
        tocar("Ya no lo uso")
        escribir("Contraseña", "otra-clave")
        tocar("Sí, eliminar mi cuenta")
        verTexto("La contraseña no es correcta.")
        // A wrong password leaves no deletion request on the server.
        assertNull(servidor.cuenta(doc).eliminacion)
        escribir("Contraseña", clave)
        tocar("Sí, eliminar mi cuenta")
        verTexto("Recibimos su solicitud")
        assertNotNull(servidor.cuenta(doc).eliminacion)
        // The chosen reason "Ya no lo uso" reaches the server as "no_uso" in a case of type
        // "eliminar".
        assertTrue(servidor.casos.any { it.optString("tipo") == "eliminar" && it.optString("razon") == "no_uso" })
    }
}
