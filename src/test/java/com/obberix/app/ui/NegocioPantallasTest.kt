package com.obberix.app.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.QrBreB
import com.obberix.app.ui.theme.ObbeRixTheme
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.stubs.servidor.Banco
import com.obberix.stubs.servidor.ServidorObberix
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Las pantallas de Cobrar y de Negocio del dueño, con un MainViewModel de verdad contra el servidor de stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h2000dp")
class NegocioPantallasTest {

    private val compose = createComposeRule()
    // The host activity of createComposeRule is not in the app's manifest: it is added before the rule starts it.
    @get:Rule val reglas: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                    .addActivityIfNotPresent(ComponentName("com.obberix.app", ComponentActivity::class.java.name))
                base.evaluate()
            }
        }
    }.around(compose)
    private val servidor = ServidorObberix().iniciar()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tienda = ViewModelStore()
    private val doc = "10203040"

    @Before
    fun preparar() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Configuracion(app).servidor = servidor.url
    }

    @After
    fun detener() {
        tienda.clear()
        servidor.detener()
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /** Deja correr la pantalla y el hilo principal hasta que [listo] se cumpla; [reloj] adelanta las esperas del view model. */
    private fun esperar(reloj: Boolean = false, listo: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 20_000
        while (!listo()) {
            assertTrue("no pasó a tiempo", System.currentTimeMillis() < hasta)
            if (reloj) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.waitForIdle()
            Thread.sleep(5)
        }
    }

    private fun hay(texto: String) = compose.onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty()

    /** Un dueño con "Tienda Ana" (con [bancos]), ya dentro de la app. */
    private fun duenoDentro(vararg bancos: String = arrayOf("nequi")): Pair<MainViewModel, Long> {
        servidor.crearCuenta(doc, "Clave-9876")
        val punto = servidor.crearNegocio(doc, "Tienda Ana", *bancos).id
        val vm = ViewModelProvider(tienda, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]
        var entro: Boolean? = null
        vm.iniciarSesion(doc, "Clave-9876", alTerminar = { entro = it })
        esperar { entro != null }
        assertTrue(vm.error ?: "", entro!!)
        return vm to punto
    }

    /** Lo que AppObberix pone en la pestaña Negocio del dueño: la lista, el alta o el asistente y sus ventanas. */
    @Composable
    private fun Negocio(vm: MainViewModel, onListo: () -> Unit = {}) = ObbeRixTheme {
        val a = vm.asistente
        when {
            a != null && !asistenteDeAntes(a.paso) -> AsistenteD(vm, onListo)
            a == null && vm.alta != null -> AltaNegocioD(vm)
            else -> MiNegocioD(vm, null, { _, _ -> }, {})
        }
        vm.ventanaPunto?.let { id -> vm.puntos.firstOrNull { it.id == id }?.let { DialogoPunto(vm, it) } }
        if (a != null && asistenteDeAntes(a.paso)) DialogoBanco(vm)
    }

    @Test
    fun daDeAltaUnNegocioConSuUbicacionYConectaSuNequiHastaElPagoDePrueba() {
        val (vm, _) = duenoDentro()
        // The phone is in Bogotá.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER).forEach { p ->
            shadowOf(lm).setProviderEnabled(p, true)
            shadowOf(lm).simulateLocation(Location(p).apply { latitude = 4.6486; longitude = -74.0628; time = System.currentTimeMillis() })
        }
        var listo = false
        compose.setContent { Negocio(vm) { listo = true } }
        esperar { hay("Agregar negocio") }
        compose.onNodeWithText("Agregar negocio").performClick()

        compose.onNodeWithText("Nombre del negocio").performTextInput("Panadería Sol")
        compose.onNodeWithText("Panadería").performClick()
        compose.onNodeWithText("Usar la ubicación del celular").performClick()
        esperar { vm.alta?.ciudad == "Bogotá" }
        compose.onNodeWithText("Dirección").performTextInput("Calle 10 # 5-20")
        compose.onNodeWithText("SIGUIENTE").performClick()
        compose.onNodeWithText("GUARDAR Y CONECTAR SU BANCO").performClick()
        esperar { hay("¿En qué banco le pagan?") }
        val nuevo = servidor.puntos.single { it.nombre == "Panadería Sol" }
        assertEquals("Bogotá", nuevo.ciudad)
        assertEquals("Calle 10 # 5-20", nuevo.direccion)
        assertEquals("panaderia", nuevo.tipo)

        compose.onNodeWithText("Nequi").performClick()
        compose.onNodeWithText("Por SMS").performClick()
        compose.onNodeWithText("Sí, ya lo tengo").performClick()
        compose.onNodeWithText("CONTINUAR").performClick()
        esperar { vm.asistente?.paso == "numero" }
        assertEquals("PANADERIA SOL", nuevo.solicitud!!.nombreNequi)
        compose.onNodeWithText("YA LO AGREGUÉ").performClick()
        esperar { hay("Haga un pago de prueba") }

        // The test payment reaches the stand-in; the assistant sees the bank active on its next look.
        servidor.registrarPago(nuevo.id, 1_000, pagador = "Ana")
        esperar(reloj = true) { hay("¡Listo! Ya avisa") }
        compose.onNodeWithText("LISTO").performClick()
        assertTrue(listo)
        assertNull(vm.asistente)
        esperar { vm.puntos.any { it.id == nuevo.id && it.bancos?.activos?.isNotEmpty() == true } }
        compose.onNodeWithText("Panadería Sol").assertIsDisplayed()
    }

    @Test
    fun silenciaYVuelveAAnunciarUnNegocioYLoEditaEnSuVentana() {
        val (vm, punto) = duenoDentro()
        compose.setContent { Negocio(vm) }
        esperar { hay("Tienda Ana") }
        compose.onNodeWithContentDescription("Anunciar los pagos de Tienda Ana").performClick()
        esperar { servidor.punto(punto)!!.anuncia == false }
        assertTrue(hay("En silencio"))
        // The answer to this change lands before the next one is asked.
        Thread.sleep(300)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Anunciar los pagos de Tienda Ana").performClick()
        esperar { servidor.punto(punto)!!.anuncia && hay("Anunciando pagos") }

        compose.onNodeWithText("Editar datos").performClick()
        compose.onNodeWithText("Nombre del negocio").performTextClearance()
        compose.onNodeWithText("Guardar").performClick()
        // An empty name is stopped in the window, before anything is sent.
        compose.onNodeWithText("Escriba el nombre del punto.").assertIsDisplayed()
        compose.onNodeWithText("Nombre del negocio").performTextInput("Tienda Ana Centro")
        compose.onNodeWithText("Dirección").performTextInput("Carrera 7 # 12-40")
        compose.onNodeWithText("Guardar").performClick()
        esperar { vm.ventanaPunto == null && hay("Tienda Ana Centro") }
        assertEquals("Tienda Ana Centro", servidor.punto(punto)!!.nombre)
        assertEquals("Carrera 7 # 12-40", servidor.punto(punto)!!.direccion)
    }

    @Test
    fun pideAyudaEnElAsistenteYAvisaDeUnBancoQueNoEstaEnLaLista() {
        val (vm, punto) = duenoDentro()
        compose.setContent { Negocio(vm) }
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
        compose.onNodeWithText("El nombre que escribió en Nequi").performTextInput("Tienda Anna")
        compose.onNodeWithText("PEDIR AYUDA").performClick()
        esperar { hay("Le escribimos por WhatsApp") }
        val ayuda = servidor.casos.single { it.optString("tipo") == "ayuda" }
        assertEquals(punto, ayuda.getLong("puntoId"))
        assertEquals("nombre_diferente", ayuda.getString("motivo"))
        assertEquals("TIENDA ANNA", ayuda.getString("nombreEnNequi"))
        assertEquals("Agregar banco ($5.000)", ayuda.getString("paso"))
        compose.onNodeWithText("VOLVER AL PASO").performClick()
        compose.onNodeWithText("¿Cómo se llama su negocio en Nequi?").assertExists()

        vm.pasoBanco("banco")
        esperar { hay("Mi banco no está en la lista") }
        compose.onNodeWithText("Mi banco no está en la lista").performClick()
        compose.onNodeWithText("Davivienda").performClick()
        compose.onNodeWithText("Su nombre").performTextInput("Ana Pérez")
        compose.onNodeWithText("Su celular").performTextInput("300 123 4567")
        compose.onNodeWithText("AVISARME").performClick()
        // Without the owner's consent nothing is sent.
        compose.onNodeWithText("Para escribirle necesitamos su autorización.").assertIsDisplayed()
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("AVISARME").performClick()
        esperar { hay("¡Listo! Le escribimos") }
        val caso = servidor.casos.single { it.optString("tipo") == "interesado" }
        assertEquals("davivienda", caso.getString("banco"))
        assertEquals("3001234567", caso.getString("telefono"))
    }

    private fun tlv(id: String, v: String) = id + "%02d".format(v.length) + v

    @Test
    fun cobrarLlevaANegocioSinBancoYMuestraElQrCuandoLoHay() {
        val (vm, punto) = duenoDentro(*arrayOf())
        var aNegocio = false
        compose.setContent { ObbeRixTheme { CobrarD(vm, {}, { aNegocio = true }) } }
        esperar { hay("IR A MI NEGOCIO") }
        compose.onNodeWithText("IR A MI NEGOCIO").performClick()
        assertTrue(aNegocio)

        // The business gets its Nequi and its charging QR.
        val base = tlv("00", "01") + tlv("26", tlv("00", "CO.COM.NEQ.LLA") + tlv("01", "@tienda.ana")) + tlv("59", "Tienda Ana") + "6304"
        servidor.punto(punto)!!.apply {
            bancos += Banco("nequi", "Nequi", "sms", "TIENDA ANA", null, null, "sms")
            qr["nequi/sms"] = base + QrBreB.crc(base.toByteArray(Charsets.UTF_8))
        }
        vm.cargarQr()
        esperar { hay("Llave @tienda.ana") }
        compose.onNodeWithText("Pague aquí").assertIsDisplayed()
        compose.onNodeWithText("Compartir QR del negocio").assertIsDisplayed()
    }
}
