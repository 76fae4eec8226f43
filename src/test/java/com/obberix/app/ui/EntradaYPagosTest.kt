/*
 * Drives the sign-in screens, Inicio, the payments list and a payment's detail through Compose UI
 * tests under Robolectric, using a MainViewModel that talks over the network to a ServidorObberix.
 * Each test instance starts its own server. Each test seeds that server with an account, a
 * business and payments. It then calls abrir, which points the app at the server, builds the view
 * model, launches MainActivity and, if asked, logs in before the composable becomes the activity's
 * content. Server answers come back on the main looper, so every wait goes through esperar, which
 * keeps idling that looper until a condition holds. detener closes the activity and stops the
 * server after each test.
 */
package com.obberix.app.ui

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obberix.app.MainActivity
import com.obberix.app.config.Configuracion
import com.obberix.app.model.Pago
import com.obberix.app.ui.theme.ObbeRixTheme
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.EstadoExportacion
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.stubs.servidor.ServidorObberix
import java.time.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Las pantallas de entrada, Inicio, Pagos y el detalle de un pago, con un MainViewModel real contra el servidor de prueba. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class EntradaYPagosTest {
    /**
     * An empty rule: the content is set later on the launched MainActivity, not by the rule
     * itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Started when the test instance is built, so each test gets its own server with no accounts
     * until it seeds one.
     */
    private val servidor = ServidorObberix().iniciar()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Assigned in abrir; reading it before abrir runs throws UninitializedPropertyAccessException.
     */
    private lateinit var vm: MainViewModel
    private var escenario: ActivityScenario<MainActivity>? = null
    /**
     * Document and password shared by negocio, the login in abrir and the tests, so they all hit
     * the same account.
     */
    private val doc = "10203040"
    private val clave = "Clave-9876"

    /**
     * Runs after each test, passed or failed; escenario stays null when abrir was never called,
     * hence the ?. call.
     */
    @After
    fun detener() {
        escenario?.close()
        servidor.detener()
    }

    /** La app apuntada al servidor de prueba; con [dentro], el dueño de "Tienda Ana" ya entró. Muestra [contenido]. */
    private fun abrir(dentro: Boolean, contenido: @Composable (MainViewModel) -> Unit) {
        // WorkManager is replaced by its test version, with default settings, before anything of
        // the app is created.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Stored before the view model and the activity are created.
        Configuracion(app).servidor = servidor.url
        // Built directly, not through a ViewModel factory, and handed to the content lambda below.
        vm = MainViewModel(app)
        escenario = ActivityScenario.launch(MainActivity::class.java)
        if (dentro) {
            var listo = false
            // The callback's Boolean says whether login succeeded; a failed login leaves listo
            // false, so esperar below fails after 10 s.
            vm.iniciarSesion(doc, clave) { listo = it }
            // Also waits for the business list, so the screen starts with Tienda Ana already
            // loaded.
            esperar { listo && vm.puntosCargados }
        }
        // The content is set only after the login, so its first composition already sees the
        // logged-in state.
        escenario!!.onActivity { it.setContent { ObbeRixTheme { contenido(vm) } } }
        compose.waitForIdle()
    }

    /** Deja correr el hilo principal (ahí vuelven las respuestas del servidor) hasta que [listo] se cumpla. */
    private fun esperar(listo: () -> Boolean) {
        // Ten-second deadline in wall-clock time; once it passes, check throws
        // IllegalStateException with "no pasó a tiempo".
        val fin = System.currentTimeMillis() + 10_000
        while (!listo()) {
            check(System.currentTimeMillis() < fin) { "no pasó a tiempo" }
            // Runs what is queued on the main looper, where server answers are delivered; the 10
            // ms sleep gives the network threads time between rounds.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        // Lets Compose recompose with the new state before the test reads the screen.
        compose.waitForIdle()
    }

    /**
     * onNodeWithText needs exactly one matching node; with zero or several, the click throws.
     */
    private fun tocar(texto: String) = compose.onNodeWithText(texto).performClick()
    private fun escribir(rotulo: String, texto: String) = compose.onNodeWithText(rotulo).performTextInput(texto)
    /**
     * Fetching all matches returns an empty list instead of throwing, so the text may be missing
     * for a while or appear more than once.
     */
    private fun esperarTexto(texto: String) = esperar { compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Seeds the account and a business named Tienda Ana on the server and returns the business id.
     */
    private fun negocio(): Long {
        servidor.crearCuenta(doc, clave)
        return servidor.crearNegocio(doc, "Tienda Ana").id
    }

    @Test
    fun entraConUnaLlaveYUnaClaveMalaMuestraElErrorDelServidor() {
        // Asks the server for a login key of this business before the app opens.
        val llave = servidor.crearCodigo(doc, negocio())
        // All six Acciones callbacks do nothing here.
        abrir(false) { PantallasSinLlave(it, Acciones({}, {}, {}, {}, {}, {})) }
        tocar("INICIAR COMO ADMINISTRADOR")
        escribir("Cédula o NIT", doc)
        escribir("Contraseña", "otra-clave")
        tocar("ENTRAR")
        // The wrong password must show the server's message word for word.
        esperarTexto("La cédula o la contraseña no coinciden.")

        compose.onNodeWithContentDescription("Volver").performClick()
        tocar("ENTRAR CON UNA LLAVE")
        // The key is typed in lowercase; login still succeeds, and the view model then holds the
        // business name.
        escribir("Llave", llave.lowercase())
        tocar("ENTRAR")
        esperar { vm.esPunto }
        assertEquals("Tienda Ana", vm.nombrePunto)
    }

    @Test
    fun creaUnaCuentaNuevaConSusDatos() {
        abrir(false) { PantallasSinLlave(it, Acciones({}, {}, {}, {}, {}, {})) }
        tocar("CREAR MI CUENTA")
        // Account creation asks for a second confirmation before the form.
        tocar("SÍ, CREAR MI CUENTA")
        escribir("Cédula o NIT", "1020304050")
        tocar("SEGUIR")
        esperarTexto("Nombres")
        escribir("Nombres", "Ana María")
        escribir("Apellidos", "Pérez")
        escribir("Celular", "3001234567")
        escribir("Contraseña", clave)
        // Without the consent the server refuses it, and the form says why.
        tocar("CREAR MI CUENTA")
        esperarTexto("Debe autorizar el tratamiento de sus datos para registrarse.")
        // Both consent boxes are ticked before the second try.
        tocar("Autorizo el tratamiento de mis datos")
        tocar("Acepto los términos del servicio")
        tocar("CREAR MI CUENTA")
        esperar { vm.esPunto }
        // A newly created account ends logged in as the owner.
        assertTrue(vm.esDueno)
        // The server keeps names and surnames joined by one space: "Ana María" and "Pérez" give
        // "Ana María Pérez".
        assertEquals("Ana María Pérez", servidor.cuenta("1020304050").nombre)
        assertEquals("3001234567", servidor.cuenta("1020304050").telefono)
    }

    @Test
    fun recuperaLaClaveConElCodigoYEntra() {
        negocio()
        abrir(false) { PantallasSinLlave(it, Acciones({}, {}, {}, {}, {}, {})) }
        tocar("INICIAR COMO ADMINISTRADOR")
        tocar("Olvidé mi contraseña")
        escribir("Cédula o NIT", doc)
        escribir("Celular de la cuenta", "3000000000")
        tocar("PEDIR CÓDIGO")
        esperarTexto("Recibimos su solicitud")
        tocar("YA TENGO EL CÓDIGO")
        // The recovery code is read straight from the server; !! throws NullPointerException if
        // PEDIR CÓDIGO created none.
        escribir("Código", servidor.codigoRecuperacion(doc)!!)
        escribir("Contraseña nueva", "Nueva-5432")
        escribir("Repita la contraseña", "Nueva-5432")
        tocar("CAMBIAR CONTRASEÑA")
        esperarTexto("¡Listo! Su contraseña quedó cambiada")
        tocar("ENTRAR")
        // ENTRAR on the success screen ends with the view model logged in as owner.
        esperar { vm.esPunto && vm.esDueno }
    }

    @Test
    fun unPagoQueLlegaSaleEnInicioYEnElAviso() {
        val punto = negocio()
        val acciones = mutableListOf<String>()
        // Box stacks Inicio and the payment notice on one screen; every string Inicio passes to
        // its callback is added to acciones.
        abrir(true) { Box { InicioD(it, Acciones({}, {}, {}, {}, {}, {})) { a -> acciones += a }; AvisoPagoEnAppD(it) } }
        // The empty-day message shows today's list loaded with no payments before one arrives.
        esperarTexto("Todavía no hay pagos hoy. Cuando llegue uno, ObbeRix se lo dice en voz alta.")
        // What PagoService hands over when the stand-in pushes the payment (MainActivity joins them in [8/8]).
        val pago = Pago.desdeJson(servidor.pagoJson(servidor.registrarPago(punto, 15_000, pagador = "carlos ruiz")))
        // runOnIdle calls recibirPago on the UI thread once Compose is idle, so both screens
        // recompose with it before the checks.
        compose.runOnIdle { vm.recibirPago(pago, atrasado = false, anunciarAhora = true) }
        compose.onNodeWithText("¡Pago recibido!").assertExists()
        // The payer is sent as "carlos ruiz" but shown capitalised, and appears twice: once in
        // Inicio and once in the notice.
        assertEquals(2, compose.onAllNodesWithText("Carlos Ruiz", substring = true).fetchSemanticsNodes().size)
        compose.onNodeWithText("Hoy · 1 pago").assertExists()
        // Tapping the notice opens that same payment in the view model.
        compose.onNodeWithText("¡Pago recibido!").performClick()
        assertEquals(pago.id, vm.pagoAbierto?.id)
        tocar("Ver todos")
        assertEquals(listOf("pagos"), acciones)
    }

    @Test
    fun pasaAAyerYAlMesPasadoYBuscaPorQuienPago() {
        val punto = negocio()
        val hoy = MainViewModel.hoy()
        val hora = java.time.LocalTime.NOON
        // Two payments today, one yesterday at noon and one at noon on day 3 of last month, each
        // turned into an instant in MainViewModel.ZONA.
        servidor.registrarPago(punto, 15_000, pagador = "Carlos Ruiz")
        servidor.registrarPago(punto, 9_000, pagador = "Marta Gil")
        servidor.registrarPago(punto, 8_000, pagador = "Luis Díaz", momento = hoy.minusDays(1).atTime(hora).atZone(MainViewModel.ZONA).toInstant())
        val mesPasado = YearMonth.from(hoy).minusMonths(1)
        servidor.registrarPago(punto, 7_000, pagador = "Rosa Ramos", momento = mesPasado.atDay(3).atTime(hora).atZone(MainViewModel.ZONA).toInstant())
        abrir(true) { PagosD(it) {} }
        esperarTexto("Carlos Ruiz")
        // The lowercase "marta" still matches "Marta Gil", and the other payers are filtered out.
        compose.onNodeWithText("Buscar por nombre o valor").performTextInput("marta")
        compose.onNodeWithText("Marta Gil").assertExists()
        compose.onNodeWithText("Carlos Ruiz").assertDoesNotExist()

        tocar("Día")
        // In day mode, Anterior steps vm.dia back one day.
        compose.onNodeWithContentDescription("Anterior").performClick()
        assertEquals(hoy.minusDays(1), vm.dia)
        esperarTexto("Luis Díaz")

        tocar("Mes")
        // In month mode, Anterior steps vm.mes back one month; of the seeded payments, only Rosa
        // Ramos's 7,000 falls in it.
        compose.onNodeWithContentDescription("Anterior").performClick()
        assertEquals(mesPasado, vm.mes)
        esperarTexto("Total del mes: $ ${Formato.pesos(7_000)}")
        // The month view labels its days with Formato.diaCorto of the ISO date; tapping one
        // selects that day.
        compose.onNodeWithText(Formato.diaCorto(mesPasado.atDay(3).toString())).performClick()
        assertEquals(mesPasado.atDay(3), vm.dia)
        esperarTexto("Rosa Ramos")
    }

    @Test
    fun exportaUnRangoYTraeElArchivo() {
        val punto = negocio()
        servidor.registrarPago(punto, 15_000, pagador = "Carlos Ruiz")
        abrir(true) { PagosD(it) {} }
        tocar("Rango")
        // A range of the last 7 days takes in today's payment.
        tocar("Últimos 7 días")
        esperarTexto("Carlos Ruiz")
        tocar("Exportar")
        tocar("EXCEL (.xlsx)")
        // The export has finished once its state becomes Lista, which carries the written file.
        esperar { vm.exportacion is EstadoExportacion.Lista }
        val archivo = (vm.exportacion as EstadoExportacion.Lista).archivo
        // The screen names the file that was written.
        esperarTexto("✓ Listo: ${archivo.name}")
        // An xlsx file is a zip.
        assertEquals("PK", String(archivo.readBytes().copyOf(2)))
    }

    @Test
    fun abreUnPagoYLeGuardaUnaObservacion() {
        val punto = negocio()
        servidor.registrarPago(punto, 15_000, pagador = "Carlos Ruiz")
        // The detail is composed over the list only while vm.pagoAbierto is set, and cerrarPago is
        // its close action.
        abrir(true) { Box { PagosD(it) {}; it.pagoAbierto?.let { p -> DetallePagoD(it, p, it::cerrarPago) } } }
        esperarTexto("Carlos Ruiz")
        tocar("Carlos Ruiz")
        // The note field is found by its placeholder text.
        escribir("Ejemplo: pagó 2 panes y una gaseosa", "Abono de la deuda")
        tocar("Guardar observación")
        // Waits until the view model's open payment carries the saved note.
        esperar { vm.pagoAbierto?.nota?.texto == "Abono de la deuda" }
        tocar("Cerrar")
        // The list shows the note too, and the server keeps it.
        compose.onNodeWithText("Abono de la deuda").assertExists()
        // single() also checks that the server holds exactly one payment; its nota pair has the
        // text in first.
        assertEquals("Abono de la deuda", servidor.pagos.single().nota?.first)
    }
}
