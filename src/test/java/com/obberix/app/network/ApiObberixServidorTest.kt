/*
 * Runs ApiObberix, WebSocketManager, SesionCerrable, DecisionAcceso and Actualizador against
 * ServidorObberix started inside the test process, under Robolectric. Each test instance starts
 * its own server when its fields are built and stops it in detener, so no state passes between
 * tests. dueno seeds an account and a business, entrar logs in as a named phone, and fallo
 * captures the ErrorApi so its code, error and body can be checked.
 */
package com.obberix.app.network

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.DecisionAcceso
import com.obberix.app.logica.RespuestaAcceso
import com.obberix.app.model.Pago
import com.obberix.app.model.TotalPunto
import com.obberix.stubs.servidor.ServidorObberix
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiObberix (y lo que se apoya en él) contra el servidor de prueba de stubs/, en este equipo. */
@RunWith(RobolectricTestRunner::class)
class ApiObberixServidorTest {

    /**
     * The server starts as this field is built, before any test method runs.
     */
    private val servidor = ServidorObberix().iniciar()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // The setting points the app at the stand-in, as a run does.
    private val config = Configuracion(app).also { it.servidor = servidor.url }
    /**
     * The client is built from the setting just written, so it talks to this test's server.
     */
    private val api = ApiObberix(config.servidor)

    @After
    fun detener() = servidor.detener()

    /**
     * The installation id tells phones apart; the model string is what the closable-session list
     * shows at the cupo check.
     */
    private fun celular(instalacion: String) = JSONObject().put("modelo", "Prueba $instalacion").put("instalacion", instalacion)

    /** Una cuenta de dueño con un negocio con Nequi; devuelve el id del negocio. */
    private fun dueno(): Long {
        servidor.crearCuenta("10203040", "Clave-9876")
        return servidor.crearNegocio("10203040", "Tienda Ana").id
    }

    private fun entrar(instalacion: String, cerrar: Long? = null) =
        api.iniciarSesion("10203040", "Clave-9876", null, celular(instalacion), cerrar)

    /**
     * Returns the thrown ErrorApi; a call that does not throw makes assertThrows fail the test.
     */
    private fun fallo(llamada: () -> Unit): ApiObberix.ErrorApi = assertThrows(ApiObberix.ErrorApi::class.java) { llamada() }

    @Test
    fun activaConUnCodigoQueSirveUnaSolaVez() {
        val punto = dueno()
        val codigo = servidor.crearCodigo("10203040", punto)
        val a = api.activar(codigo, celular("A"), "punto")
        assertEquals("dueno" to punto, a.rol to a.puntoId)
        assertEquals("Tienda Ana", api.yo(a.token).puntoNombre)
        // A second activation with the same code gets 404.
        assertEquals(404, fallo { api.activar(codigo, celular("B"), "punto") }.codigo)
    }

    @Test
    fun conElCupoLlenoCierraUnaSesionParaEntrar() {
        dueno()
        val primera = entrar("A")
        entrar("B")
        // Two logged-in phones fill the quota, so a third is refused.
        val lleno = fallo { entrar("C") }
        assertEquals("cupo_lleno", lleno.error)
        // The refusal's body lists the sessions that can be closed, in login order.
        val cerrables = ApiObberix.SesionCerrable.deError(lleno.cuerpo)
        assertEquals(listOf("Prueba A", "Prueba B"), cerrables.map { it.modelo })
        // Passing the id of phone A's session closes it and lets C in, so two slots stay used.
        val tercera = entrar("C", cerrables.first().id)
        assertEquals(2, api.celulares(tercera.token).usados)
        // The closed session no longer answers: the app logs that phone out.
        assertEquals(401, fallo { api.yo(primera.token) }.codigo)
    }

    @Test
    fun unPagoLlegaEnVivoYSeLeeEnLaListaYEnElResumenDelMes() {
        val punto = dueno()
        val token = entrar("A").token
        val enVivo = LinkedBlockingQueue<Pago>()
        // The latch is released from onConectado, so the test waits until the socket is open.
        val abierto = CountDownLatch(1)
        val ws = WebSocketManager(config.servidor, token)
        ws.setOnConectado { abierto.countDown() }
        ws.setOnPagoRecibido { pago, _ -> enVivo.add(pago) }
        ws.conectar()
        assertTrue(abierto.await(10, SECONDS))
        // The stand-in takes the socket in just after the app sees it open.
        while (synchronized(servidor) { servidor.sockets.isEmpty() }) Thread.sleep(10)
        val dia = Instant.parse("2025-03-10T20:00:00Z")
        servidor.registrarPago(punto, 15_000, "nequi", "Ana Pérez", dia)
        servidor.registrarPago(punto, 2_500, "nequi", "Luis Gómez", dia.plus(Duration.ofDays(1)))
        // poll returns null after 10 s, which makes ?.valor null and fails the check.
        assertEquals(15_000L, enVivo.poll(10, SECONDS)?.valor)
        ws.desconectar()

        val lista = api.pagosEntre(token, "2025-03-01", "2025-03-31")
        assertEquals(17_500L to 2, lista.total to lista.cantidad)
        // The list comes newest first.
        assertEquals(listOf("Luis Gómez", "Ana Pérez"), lista.pagos.map { it.pagador })
        val mes = api.resumenMes(token, "2025-03")
        // The month summary has one entry per day that had payments.
        assertEquals(listOf("2025-03-10" to 15_000L, "2025-03-11" to 2_500L), mes.dias.map { it.clave to it.total })
        assertEquals(listOf(TotalPunto(punto, "Tienda Ana", 17_500, 2)), mes.puntos)
    }

    @Test
    fun elReporteBajaConLosTotalesDeLaBusqueda() {
        val punto = dueno()
        val token = entrar("A").token
        val dia = Instant.parse("2025-03-10T20:00:00Z")
        servidor.registrarPago(punto, 15_000, "nequi", "Ana Pérez", dia)
        servidor.registrarPago(punto, 2_500, "nequi", "Luis Gómez", dia)
        // The cut taken from the search is passed to the report, so the report covers the same
        // payments.
        val corte = api.pagosEntre(token, "2025-03-10", "2025-03-10").corte
        val xlsx = File(app.cacheDir, "reporte.xlsx")
        // The "ana" filter keeps only Ana Pérez's payment, and the totals reflect that filter.
        val info = api.reporte(token, "xlsx", "2025-03-10", "2025-03-10", null, "ana", corte, xlsx)
        assertEquals(15_000L to 1, info.total to info.cantidad)
        assertEquals("obberix-pagos-2025-03-10-a-2025-03-10.xlsx", info.archivo)
        // An xlsx file is a zip; the first sheet's XML is read as text.
        val hoja = ZipFile(xlsx).use { z -> z.getInputStream(z.getEntry("xl/worksheets/sheet1.xml")).reader().readText() }
        assertTrue(hoja.contains("Ana Pérez"))
        assertFalse(hoja.contains("Luis"))

        val pdf = File(app.cacheDir, "mes.pdf")
        api.reporteMes(token, "pdf", "2025-03", pdf)
        assertEquals("%PDF", pdf.readBytes().copyOf(4).decodeToString())
        // A six-month range is refused with rango_invalido.
        assertEquals("rango_invalido", fallo { api.reporte(token, "pdf", "2025-01-01", "2025-06-30", null, "", null, pdf) }.error)
    }

    @Test
    fun elAccesoVencidoYElServicioSuspendidoLlevanASusDecisiones() {
        val punto = dueno()
        val token = entrar("A").token
        val (llave, _) = api.darAcceso(token, "Luis Gómez", "3001234567", "1", listOf(punto), true)
        val vendedor = api.activar(llave.codigo, celular("V"), "punto")
        assertEquals("vendedor", vendedor.rol)
        assertEquals(vendedor.venceEn, api.latido(vendedor.token, JSONObject()).venceEn)

        // Moving the server's clock two days ahead ends the seller's access, and the error maps to
        // VENCIDO.
        servidor.adelantar(Duration.ofDays(2))
        val vencido = fallo { api.latido(vendedor.token, JSONObject()) }
        assertEquals(RespuestaAcceso.VENCIDO, DecisionAcceso.deHttp(vencido.codigo, vencido.error))
        // Suspending the account makes the owner's heartbeat fail too, which maps to SUSPENDIDO.
        servidor.suspender("10203040")
        val suspendido = fallo { api.latido(token, JSONObject()) }
        assertEquals(RespuestaAcceso.SUSPENDIDO, DecisionAcceso.deHttp(suspendido.codigo, suspendido.error))
    }

    @Test
    fun laActualizacionQueOfreceNoPasaLaFirmaDeLaApp() {
        assertNotNull(api.actualizacion(null))
        // The server does offer an update, but Actualizador.buscar returns null for it.
        assertNull(Actualizador.buscar(app, config))
    }
}
