package com.obberix.app.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.obberix.app.config.Configuracion
import com.obberix.app.config.ModoAviso
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.DatosPunto
import com.obberix.app.network.ApiObberix
import com.obberix.app.util.ImagenQr
import com.obberix.stubs.servidor.ServidorObberix
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** MainViewModel por sus llamadas públicas, contra el servidor de prueba de stubs/ en este equipo. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    /**
     * JUnit makes a new instance for each test, so each test has its own server.
     */
    private val servidor = ServidorObberix().iniciar()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Clearing this store in detener ends every view model the test made.
     */
    private val tienda = ViewModelStore()

    @Before
    fun preparar() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The setting points the app at the stand-in, as a run does.
        Configuracion(app).servidor = servidor.url
    }

    @After
    fun detener() {
        // The view models are cleared while the server is still running.
        tienda.clear()
        servidor.detener()
        // The next test starts with a fresh WorkManager database.
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /** El view model como lo da la fábrica por omisión a la pantalla; [clave] da otro (la app abierta de nuevo). */
    private fun vm(clave: String = "principal"): MainViewModel =
        ViewModelProvider(tienda, ViewModelProvider.AndroidViewModelFactory(app))[clave, MainViewModel::class.java]

    /** Deja correr el hilo principal hasta que [listo] se cumpla: las respuestas vuelven por él. */
    private fun esperar(listo: () -> Boolean) {
        val hasta = System.currentTimeMillis() + 15_000
        while (!listo()) {
            assertTrue("no pasó a tiempo", System.currentTimeMillis() < hasta)
            // The server's answers come back as callbacks on the main looper, which only runs when
            // idled here.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Llama [llamada] y espera lo que le llega a su alTerminar. */
    private fun <T> respuesta(llamada: ((T) -> Unit) -> Unit): T {
        // T may be nullable (String?), so the wrapper tells "answered null" apart from "not
        // answered yet".
        var r: Result<T>? = null
        llamada { r = Result.success(it) }
        esperar { r != null }
        // Only success is ever stored, so getOrThrow just unwraps.
        return r!!.getOrThrow()
    }

    private val doc = "10203040"
    private val clave = "Clave-9876"

    /** Un dueño con un negocio ("Tienda Ana", Nequi activo), ya dentro con su cédula y su clave. */
    private fun duenoDentro(): Pair<MainViewModel, Long> {
        servidor.crearCuenta(doc, clave)
        val punto = servidor.crearNegocio(doc, "Tienda Ana").id
        val vm = vm()
        // The view model's error text serves as the assertion message if sign-in fails.
        assertTrue(vm.error ?: "", respuesta { vm.iniciarSesion(doc, clave, alTerminar = it) })
        // The business list is awaited too, so tests start with it loaded.
        esperar { vm.puntosCargados && vm.puntos.isNotEmpty() }
        return vm to punto
    }

    @Test
    fun seRegistraEntraConSuClaveYActivaElCelularConUnaLlave() {
        val vm = vm()
        vm.cargarPolitica()
        // The dotted document is accepted here and later used without dots.
        assertEquals("libre", respuesta<String?> { vm.consultarDocumento("1.020.304.050", it) })
        esperar { vm.politica != null && vm.terminos != null }
        val datos = JSONObject().put("nombres", "Ana").put("apellidos", "Pérez").put("telefono", "3001234567")
            .put("clave", clave).put("acepta", true).put("aceptaTerminos", true)
        assertTrue(vm.error ?: "", respuesta { vm.registrarse(datos, null, it) })
        assertTrue(vm.esDueno)
        assertTrue(vm.sinPrincipal)

        vm.cerrarSesion()
        // Signing out finishes asynchronously.
        esperar { !vm.esPunto }
        assertFalse(respuesta { vm.iniciarSesion("1020304050", "otra-clave", alTerminar = it) })
        // The message does not say which of the two was wrong.
        assertEquals("La cédula o la contraseña no coinciden.", vm.error)
        assertTrue(respuesta { vm.iniciarSesion("1020304050", clave, alTerminar = it) })

        // The owner hands this phone over with an activation key of one of the businesses.
        val punto = servidor.crearNegocio("1020304050", "Tienda Ana").id
        val llave = servidor.crearCodigo("1020304050", punto)
        vm.cerrarSesion()
        esperar { !vm.esPunto }
        // For example, "ABCD1234" is sent as "abcd-1234", so activation must accept lower case and
        // dashes.
        assertTrue(vm.error ?: "", respuesta { vm.activar(llave.lowercase().chunked(4).joinToString("-"), it) })
        assertTrue(vm.activada)
        assertEquals("Tienda Ana", vm.nombrePunto)
        // The key served once.
        vm.cerrarSesion()
        esperar { !vm.esPunto }
        assertFalse(respuesta { vm.activar(llave, it) })
        assertEquals("Esa llave no sirve: ya se venció, se la quitaron o está mal escrita.", vm.error)
    }

    @Test
    fun pagosDeHoyDeUnDiaDelMesYDeUnRangoConBusquedaYArchivo() {
        val (vm, punto) = duenoDentro()
        val hoy = MainViewModel.hoy()
        val antes = hoy.minusDays(3)
        servidor.registrarPago(punto, 15_000, pagador = "Carlos Ruiz")
        servidor.registrarPago(punto, 8_000, pagador = "Marta Gil",
            momento = antes.atTime(12, 0).atZone(MainViewModel.ZONA).toInstant())

        vm.refrescar()
        esperar { vm.pagosHoy.isNotEmpty() }
        assertEquals(listOf(15_000L), vm.pagosHoy.map { it.valor })

        vm.abrirDia(antes.toString())
        esperar { vm.pagosDia.isNotEmpty() }
        assertEquals(listOf("Marta Gil"), vm.pagosDia.map { it.pagador })
        // A day after today is never shown.
        vm.abrirDia(hoy.toString())
        // Stepping forward from today keeps today.
        vm.moverDia(1)
        assertEquals(hoy, vm.dia)

        vm.elegirPestana(Pestana.MES)
        // When three days ago falls in the previous month, only today's payment counts.
        val delMes = if (antes.month == hoy.month) 2 else 1
        esperar { vm.diasMes.sumOf { it.cantidad } == delMes }

        // null means the range was taken.
        assertNull(vm.aplicarRango(hoy.minusDays(7), hoy))
        esperar { vm.rangoConsultado && vm.pagosRango.size == 2 }
        // A 200-day span gets a non-null answer. The search below still finds the 8,000 payment.
        assertNotNull(vm.aplicarRango(hoy.minusDays(200), hoy))
        vm.buscar("marta")
        // This is asserted with no wait, so the search filters the loaded list at once and ignores
        // case.
        assertEquals(listOf(8_000L), vm.rangoVisibles.map { it.valor })

        vm.exportar("xlsx")
        // If it ends in any state but Lista, the cast below fails the test.
        esperar { vm.exportacion !is EstadoExportacion.Generando }
        val archivo = vm.exportacion as EstadoExportacion.Lista
        // The file holds only the searched result: one payment of 8,000.
        assertEquals(1, archivo.info.cantidad)
        assertEquals(8_000L, archivo.info.total)
        // The file carries what the list shows, so there is nothing to warn about.
        assertNull(archivo.aviso)
        assertTrue(archivo.archivo.length() > 0)
    }

    private fun tlv(id: String, v: String) = id + "%02d".format(v.length) + v

    /** Un QR Bre-B de la llave [llave], con su CRC; [extra] va antes del nombre (p. ej. un valor). */
    private fun qrBreB(llave: String, extra: String = ""): String {
        // extra goes before the name. For example, tlv("54", "5000.00") gives "54075000.00".
        val base = tlv("00", "01") + tlv("26", tlv("00", "CO.COM.NEQ.LLA") + tlv("01", llave)) + extra + tlv("59", "Tienda Ana") + "6304"
        return base + QrBreB.crc(base.toByteArray(Charsets.UTF_8))
    }

    /** Un pantallazo del QR guardado como imagen. */
    private fun pantallazo(nombre: String, contenido: String): Uri {
        val archivo = File(app.cacheDir, "$nombre.png")
        archivo.outputStream().use { ImagenQr.bitmap(contenido).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(archivo)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun subeElQrDeCobroDesdeUnPantallazoYLoQuita() {
        val (vm, punto) = duenoDentro()
        vm.cargarQr()
        esperar { vm.qrNegocio(punto) != null }
        // The new business starts with no QR.
        assertTrue(vm.qrNegocio(punto)!!.qr.isEmpty())

        // A QR with a fixed amount is refused before anything is sent.
        vm.subirQrDirecto(punto, "sms", pantallazo("con-valor", qrBreB("@tienda.ana", tlv("54", "5000.00"))))
        esperar { vm.subidaQr?.estado == "inicio" }
        // The refusal comes before any request and leaves the upload open at "inicio".
        assertEquals(TEXTOS_QR["con_valor"], vm.subidaQr!!.mensaje)

        // The image is read into the upload that is already open for this business and "sms", then
        // saved.
        vm.leerImagenQr(pantallazo("bueno", qrBreB("@tienda.ana")))
        esperar { vm.subidaQr == null && vm.qrNegocio(punto)!!.qr.isNotEmpty() }
        assertEquals("QR guardado", vm.avisoCobro)
        assertEquals("@tienda.ana", vm.qrNegocio(punto)!!.qr.single().llave)

        // quitarQr takes no business, so the upload is opened first to say which QR to remove.
        vm.subirQr(punto, "sms")
        assertEquals("QR quitado", respuesta { vm.quitarQr(it) })
        esperar { vm.qrNegocio(punto)!!.qr.isEmpty() }
    }

    @Test
    fun creaUnNegocioYConectaSuNequiConElAsistente() {
        val (vm, _) = duenoDentro()
        // A business without a name is stopped on the form, before any request.
        vm.guardarPunto(null, DatosPunto(nombre = "")) {}
        // The errors are checked with no wait, because the form is validated before the request.
        assertTrue(vm.erroresPunto.isNotEmpty())
        assertTrue(respuesta { vm.guardarPunto(null, DatosPunto(nombre = "Panadería Sol"), it) })
        esperar { vm.puntos.any { it.nombre == "Panadería Sol" } }
        val nuevo = vm.puntos.first { it.nombre == "Panadería Sol" }.id

        // Created without a Nequi name, the business goes straight to the bank assistant.
        esperar { vm.asistente?.puntoId == nuevo }
        vm.escogerBanco("nequi")
        assertEquals("medio", vm.asistente!!.paso)
        vm.escogerMedio("sms")
        vm.tieneNequi("si")
        assertEquals("nombre", vm.asistente!!.paso)
        // A one-letter name is refused with a message on the field.
        vm.enviarNombreNequi("P")
        assertEquals("Escriba el nombre tal cual sale en Nequi.", vm.erroresBanco["nombreNequi"])
        // The name is accepted without its accent.
        vm.enviarNombreNequi("Panaderia Sol")
        esperar { vm.asistente?.solicitud != null }
        assertEquals("numero", vm.asistente!!.paso)

        // Closing the assistant keeps the request on the server, where it is then cancelled.
        vm.cerrarAsistenteBanco()
        assertNull(vm.asistente)
        esperar { vm.puntos.first { it.id == nuevo }.bancos?.solicitud != null }
        vm.cancelarSolicitudBanco(nuevo)
        esperar { vm.puntos.first { it.id == nuevo }.bancos?.solicitud == null }
    }

    @Test
    fun elPlanSeVeYElYaPagueQuedaEsperandoSinDarloPorPagado() {
        val (vm, _) = duenoDentro()
        vm.cargarPlan()
        esperar { vm.miPlan != null }
        val plan = vm.miPlan!!.plan

        assertEquals("Listo: le avisamos a ObbeRix. Lo confirma en el día.", respuesta { vm.yaPague(it) })
        esperar { vm.cobro?.yaPague != null }
        // The notice leaves the charge unpaid.
        assertNotEquals("pagado", vm.cobro!!.estado)
        // A second notice is refused: the first one is being reviewed.
        assertEquals("Ya nos había avisado: ObbeRix lo está revisando.", respuesta { vm.yaPague(it) })
        vm.cargarPlan()
        // Wait for the reload so the plan checks read fresh data.
        esperar { !vm.enviandoPlan }
        assertEquals(plan, vm.miPlan!!.plan)
        assertNotEquals("pagado", vm.miPlan!!.cobro?.estado)

        assertFalse(respuesta { vm.cambiarPlan(plan, it) })
        // Asking for the current plan fails, with its own error field.
        assertEquals("Ese ya es su plan.", vm.errorSolicitudPlan)
    }

    @Test
    fun leeSusMensajesYAbreYCierraUnaSolicitud() {
        val (vm, punto) = duenoDentro()
        val id = servidor.enviarMensaje(doc, "Versión nueva", listOf("Ya puede actualizar."))
        vm.cargarMensajes()
        esperar { vm.bandeja?.mensajes?.isNotEmpty() == true }
        // The bell counts the unread message.
        assertEquals(1, vm.totalCampana)
        vm.leerMensaje(id)
        // The unread count drops with no wait, before the server answers.
        assertEquals(0, vm.bandeja!!.noLeidos)

        val (codigo, _, error) = respuesta<Triple<String?, Any?, String?>> { fin ->
            vm.enviarSolicitud("otra", punto, "No me suenan los pagos") { c, h, e -> fin(Triple(c, h, e)) }
        }
        assertNull(error)
        vm.cargarSolicitudes(mirando = true)
        esperar { vm.solicitudes?.solicitudes?.any { it.codigo == codigo } == true }
        // null means it was closed.
        assertNull(respuesta<String?> { vm.cerrarSolicitud(codigo!!, it) })
        // One the server does not know is refused and the list is read again.
        assertEquals("Esa solicitud ya no estaba abierta.", respuesta<String?> { vm.cerrarSolicitud("CA-000", it) })
        // The message was marked read on the server too.
        vm.cargarMensajes()
        esperar { vm.bandeja!!.noLeidos == 0 && vm.bandeja!!.mensajes.singleOrNull()?.leido == true }
    }

    @Test
    fun daUnaLlaveAUnVendedorVeLosCelularesYLeQuitaElAcceso() {
        val (vm, punto) = duenoDentro()
        vm.darAcceso("Luis", "310 555 1234", "semana", listOf(punto), autorizacionTercero = false)
        // This is checked with no wait, because it is refused before any request.
        assertEquals("Confirme la autorización del vendedor antes de guardar sus datos.", vm.errorVendedor)
        vm.darAcceso("Luis", "310 555 1234", "semana", listOf(punto), autorizacionTercero = true)
        esperar { vm.codigoVendedor != null && vm.vendedores?.isNotEmpty() == true }
        val vendedor = vm.vendedores!!.single()
        assertEquals("Luis", vendedor.nombre)

        vm.cargarCelulares()
        esperar { vm.celulares != null }
        // Exactly one phone in the list is marked as this one.
        assertEquals(1, vm.celulares!!.lista.count { it.esteCelular })

        assertTrue(respuesta { vm.quitarAcceso(vendedor, it) })
        // The seller stays listed but is no longer current.
        esperar { vm.vendedores?.none { it.vigente && it.nombre == "Luis" } == true }

        // A suspended account gives no keys; the phone stays in, marked suspended.
        servidor.suspender(doc)
        vm.darAcceso("Marta", "3105550000", "semana", listOf(punto), autorizacionTercero = true)
        esperar { vm.suspendido }
        // The server's status code appears in the message.
        assertEquals("No se pudo crear la llave (403). Intente de nuevo.", vm.errorVendedor)
        // A suspended owner stays signed in on this phone.
        assertTrue(vm.esPunto)
    }

    @Test
    fun losAjustesDelAvisoQuedanYUnNegocioDejaDeSonar() {
        val (vm, punto) = duenoDentro()
        vm.cambiarModoAviso(ModoAviso.MONEDAS)
        vm.cambiarVelocidadVoz(VelocidadVoz.LENTA)
        vm.cambiarDecirQuien(false)
        vm.escogerSonido("caja")
        // The app opened again reads them back.
        val otra = vm("otra")
        assertEquals(ModoAviso.MONEDAS, otra.modoAviso)
        assertEquals(VelocidadVoz.LENTA, otra.velocidadVoz)
        assertFalse(otra.decirQuien)
        assertEquals("caja", otra.sonidoPago)

        vm.anunciar(punto, false)
        esperar { servidor.punto(punto)?.anuncia == false }
        assertTrue(vm.negociosQueSuenan.isEmpty())
        // The server no longer asks to announce payments to this business.
        assertFalse(servidor.registrarPago(punto, 5_000).anunciar)
    }

    @Test
    fun conTodosLosCelularesOcupadosCierraUnoParaEntrar() {
        servidor.crearCuenta(doc, clave)
        servidor.crearNegocio(doc, "Tienda Ana")
        val otros = ApiObberix(servidor.url)
        // Two other phones sign in first, which leaves no seat in the plan for this one.
        repeat(2) { otros.iniciarSesion(doc, clave, null, JSONObject().put("modelo", "Otro $it").put("instalacion", "otro-$it"), null) }
        val vm = vm()
        // The plan's seats are taken: the sessions that can be closed are listed, with no error text.
        assertFalse(respuesta { vm.iniciarSesion(doc, clave, alTerminar = it) })
        assertEquals("cupo_lleno", vm.errorCodigo)
        assertNull(vm.error)
        // Exactly the allowed number of sessions is offered for closing.
        assertEquals(vm.cupoCerrables, vm.cerrables!!.size)
        val cerrar = vm.cerrables!!.first().id
        // Sign-in is retried, naming the business and the session to close.
        assertTrue(respuesta { vm.iniciarSesion(doc, clave, vm.puntoCerrables, cerrar, it) })
        assertTrue(vm.esDueno)
    }

    @Test
    fun sinAccesoSaleDeLaAppYElVendedorVencidoGuardaSuLlave() {
        val (vm, punto) = duenoDentro()
        vm.darAcceso("Luis", "3105551234", "hoy", listOf(punto), autorizacionTercero = true)
        esperar { vm.codigoVendedor != null }
        val llave = vm.codigoVendedor!!.codigo
        // The session is closed from elsewhere; the next call answers 401 and the phone leaves.
        ApiObberix(servidor.url).cerrarSesion(Configuracion(app).tokenPunto!!)
        vm.cargarPerfil()
        esperar { !vm.esPunto }
        // The token is cleared from storage, not just from memory.
        assertNull(Configuracion(app).tokenPunto)
        assertEquals("La sesión de este celular se cerró. Vuelva a iniciar sesión.", vm.mensajeSalida)
        assertTrue(vm.puntos.isEmpty())

        // The seller enters with the key; once the access runs out, the phone leaves but keeps the key.
        assertTrue(vm.error ?: "", respuesta { vm.activar(llave, it) })
        assertFalse(vm.esDueno)
        // The server's clock moves two days, past the "hoy" access.
        servidor.adelantar(Duration.ofDays(2))
        vm.refrescar()
        esperar { !vm.esPunto }
        assertEquals("Su acceso a este negocio venció. Pida al dueño que lo renueve y vuelva a entrar.", vm.mensajeSalida)
        // The key stays saved, so the seller can enter again once the access is renewed.
        assertTrue(vm.puedeVolverAEntrar)
    }
}
