package com.obberix.app.viewmodel

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.CatalogoVoces
import com.obberix.app.logica.Turnos
import com.obberix.app.network.ApiObberix
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Job

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Every state field below that reads from config copies its value once, when this view model
     * is built. A later change to config does not show up in those fields unless they are assigned
     * again.
     */
    internal val config = Configuracion(application)
    private val conRed = false

    private var apkDescargado: File? = null

    /** Pedido de cancelar la descarga en curso; se lee desde otro hilo. */
    @Volatile
    internal var cancelarDescarga = false

    private var activada by mutableStateOf(config.activada)
    private var esPunto by mutableStateOf(config.esPunto)

    private var esDueno by mutableStateOf(config.esDueno)

    private var esReceptor by mutableStateOf(config.esReceptor)
    private var nombrePunto by mutableStateOf(config.nombrePunto)
    private var nombreVendedor by mutableStateOf(config.nombreVendedor)
    private var registrando by mutableStateOf(false)
    private var consultando by mutableStateOf(false)
    private var iniciandoSesion by mutableStateOf(false)

    /** Cédula con la que se arrancó el registro de un negocio. */
    private var documentoRegistro by mutableStateOf("")

    /** Respuestas del formulario de alta de un negocio nuevo. */
    private val formRegistro = mutableStateMapOf<String, String>()

    /** Fotos del formulario de alta del negocio nuevo. */
    private var fotoRegistro by mutableStateOf<List<ByteArray>>(emptyList())

    private var codigoRecuperacion by mutableStateOf<String?>(null)

    /** Negocios entre los que escoge quien entra. */
    private var negociosParaEscoger by mutableStateOf<List<ApiObberix.Negocio>?>(null)

    /** Aviso de por qué se cerró la sesión, cuando no fue a pedido. */
    private var mensajeSalida by mutableStateOf<String?>(null)

    private var politica by mutableStateOf<ApiObberix.Politica?>(null)
    private var cargandoPolitica by mutableStateOf(false)
    private var errorPolitica by mutableStateOf(false)

    private var terminos by mutableStateOf<ApiObberix.Terminos?>(null)

    private var terminosPospuestos by mutableStateOf<String?>(null)

    private var aceptandoTerminos by mutableStateOf(false)
    private var errorTerminos by mutableStateOf(false)
    private var nequi by mutableStateOf<NequiConfig?>(config.nequi)
    private var datosNegocio by mutableStateOf<DatosNegocio?>(config.datosNegocio)
    private var numerosNotificacion by mutableStateOf(config.numerosNotificacion)
    private var guardandoNequi by mutableStateOf(false)

    private var puntos by mutableStateOf<List<ApiObberix.Punto>?>(null)
    private var puntosCargados by mutableStateOf(false)
    private var errorPuntos by mutableStateOf(false)

    /** La cuenta que se está configurando aún no tiene un punto principal. */
    private var sinPrincipal by mutableStateOf(false)

    private var ventanaPunto by mutableStateOf<ApiObberix.Punto?>(null)
    private var erroresPunto by mutableStateOf<ApiObberix.ErroresValidacion?>(null)
    private var filtroPunto by mutableStateOf(FiltroPunto())

    /**
     * This is the first day of the current month in ZONA, not in the device zone. For example, any
     * day in a month maps to day 1 of that same month.
     */
    private var mesInicio by mutableStateOf(LocalDate.now(ZONA).withDayOfMonth(1))
    private var guardandoPunto by mutableStateOf(false)

    private var catalogoBancos by mutableStateOf<List<String>?>(null)

    private var asistente by mutableStateOf<ApiObberix.AsistenteBanco?>(null)
    private var erroresBanco by mutableStateOf<ApiObberix.ErroresValidacion?>(null)
    private var guardandoBanco by mutableStateOf(false)
    private var alta by mutableStateOf<ApiObberix.Activacion?>(null)
    private var errorAlta by mutableStateOf(false)

    /** Hasta cuándo hay servicio con el plan pagado. */
    private var venceEn by mutableStateOf<String?>(null)

    private var accesoPorConfirmar by mutableStateOf(false)

    private var puedeVolverAEntrar by mutableStateOf<String?>(null)

    /**
     * This is tri-state: null means not yet known, which is distinct from false.
     */
    private var suspendido by mutableStateOf<Boolean?>(null)

    private var servicios by mutableStateOf<List<ApiObberix.Servicio>?>(null)

    private var desconectadoDesde by mutableStateOf<String?>(null)

    private var pagoAtrasado by mutableStateOf(false)
    private var guardandoClave by mutableStateOf(false)

    private var cupoCerrables by mutableStateOf<Long?>(null)

    private var cerrables by mutableStateOf<Map<Long, Int>>(emptyMap())

    /**
     * These jobs are kept so each task can be tracked, with one reference per kind of background
     * work.
     */
    private var vigilaPruebaJob: Job? = null
    private var destelloJob: Job? = null
    private var limpiarJob: Job? = null
    private var vencimientoJob: Job? = null
    private var revisaNombreJob: Job? = null
    private var mensajeActualizacionJob: Job? = null
    private var fotoPunto by mutableStateOf<ByteArray?>(null)
    /**
     * This is not Compose state. It is a counter kept alongside fotoPunto, and bumping it alone
     * does not redraw anything.
     */
    internal var versionFotoPunto = 0
    private var cuenta by mutableStateOf<ApiObberix.Cuenta?>(null)
    private var fotoCuenta by mutableStateOf<ByteArray?>(null)
    /**
     * This follows the same rule as versionFotoPunto, but for fotoCuenta.
     */
    internal var versionFotoCuenta = 0
    private var subiendoFotoCuenta by mutableStateOf(false)
    private var pago by mutableStateOf<ApiObberix.Pago?>(null)
    /**
     * This is an observable counter next to pago. Changing it can signal a new payment even when
     * the same pago value is set again.
     */
    private var pagoSequence by mutableStateOf(0)

    /**
     * This is a plain field, unlike cupoCerrables and cerrables beside it. Changing it does not
     * notify the UI.
     */
    private var puntoCerrables: Long? = null

    private var mostrarDestello by mutableStateOf(false)

    private var conectado by mutableStateOf(true)
    private var pestana by mutableStateOf(Pestana.DIA)
    /**
     * This is taken from hoy() once, at construction. If the view model outlives midnight, it
     * keeps the earlier day until it is reassigned.
     */
    private var dia by mutableStateOf(hoy())
    private var pagosDia by mutableStateOf<List<ApiObberix.Pago>?>(null)
    private var cargandoDia by mutableStateOf(false)

    /** Pagos de hoy del punto. */
    private var pagosHoy by mutableStateOf<List<ApiObberix.Pago>?>(null)
    private var cargandoHoy by mutableStateOf(false)

    /** El mes que se ve en "Mes"; arranca con el mes en curso. */
    private var mes by mutableStateOf(Manifiesto.mes(LocalDate.now(ZONA)))
    /**
     * Null means the month's totals have not been loaded. An empty map means it was loaded with no
     * days.
     */
    private var diasMes by mutableStateOf<Map<String, Manifiesto.Totales>?>(null)
    private var cargandoMes by mutableStateOf(false)

    private var errorRango by mutableStateOf(false)

    private var busqueda by mutableStateOf("")

    private var pagoAbierto by mutableStateOf<String?>(null)
    private var rango by mutableStateOf(RangoFechas())
    private var pagosRango by mutableStateOf<List<ApiObberix.Pago>?>(null)
    private var cargandoRango by mutableStateOf(false)
    private var rangoConsultado by mutableStateOf<RangoFechas?>(null)

    /**
     * The page cursors for range and day are plain internal fields. Resetting them does not cause
     * recomposition.
     */
    internal var corteRango: String? = null
    internal var corteDia: String? = null
    private var exportacion by mutableStateOf<Pair<FormatoReporte, Uri>?>(null)
    private var perfil by mutableStateOf<ApiObberix.Perfil?>(null)
    private var cargandoPerfil by mutableStateOf(false)
    private var errorPerfil by mutableStateOf(false)
    private var miPlan by mutableStateOf<ApiObberix.MiPlan?>(null)
    private var errorPlan by mutableStateOf(false)
    private var enviandoPlan by mutableStateOf(false)
    private var cobro by mutableStateOf<String?>(null)

    private var elegirQrDe by mutableStateOf<List<ApiObberix.Negocio>?>(null)

    private var qrNegocios by mutableStateOf<Map<Long, ByteArray>>(emptyMap())
    private var visorQr by mutableStateOf<ByteArray?>(null)
    private var subidaQr by mutableStateOf<Long?>(null)
    private var errorSolicitudPlan by mutableStateOf(false)

    private var modoAviso by mutableStateOf(config.modoAviso)
    private var velocidadVoz by mutableStateOf(config.velocidadVoz)
    private var controlRemoto by mutableStateOf(config.controlRemoto)
    private var vozAvisos by mutableStateOf(config.vozAvisos)

    private var decirQuien by mutableStateOf(config.decirQuien)

    private var sonidoPago by mutableStateOf(config.sonidoPago)
    private var decirNegocioEscogido by mutableStateOf(config.decirNegocioEscogido)
    private val catalogoVoces = CatalogoVoces(application)
    /**
     * This delegates to catalogoVoces.listo, so it must stay declared after catalogoVoces. Kotlin
     * initializes properties in source order, and reading an uninitialized catalogoVoces here
     * would fail at construction.
     */
    private var vocesListas by catalogoVoces.listo
    private var descargaVoz by mutableStateOf<Float?>(null)

    private var avisoVoz by mutableStateOf<String?>(null)
    private var probarSinRed by mutableStateOf(false)
    private var guardandoNota by mutableStateOf(false)
    private var errorNota by mutableStateOf(false)

    /** Las fotos ya bajadas por negocio, en memoria. */
    private val fotosNegocios = mutableStateMapOf<Long, ByteArray>()

    /** La versión de foto que se intenta bajar ahora por negocio. */
    private val versionesFotos = mutableMapOf<Long, Int>()
    private var subiendoFotoNegocio by mutableStateOf(false)
    private var claveActual by mutableStateOf("")
    private var claveNueva by mutableStateOf("")
    private var claveRepetida by mutableStateOf("")
    private var erroresClave by mutableStateOf<ApiObberix.ErroresValidacion?>(null)
    private var claveCambiada by mutableStateOf(false)
    private var error by mutableStateOf(false)
    private var errorCodigo by mutableStateOf(false)
    private var activando by mutableStateOf(false)
    private var vendedores by mutableStateOf<List<ApiObberix.Vendedor>?>(null)
    private var codigoVendedor by mutableStateOf<ApiObberix.CodigoVendedor?>(null)
    private var ventanaVendedor by mutableStateOf<ApiObberix.Vendedor?>(null)
    private var guardandoVendedor by mutableStateOf(false)
    private var errorVendedor by mutableStateOf(false)
    private var negociosVendedor by mutableStateOf<List<ApiObberix.PuntoDeVendedor>?>(null)
    private var entroEn by mutableStateOf<String?>(null)

    /**
     * This is plain, not observed. Setting it does not redraw anything.
     */
    internal var recuperada: ApiObberix.Activacion? = null

    private var versionNueva by mutableStateOf<ApiObberix.Version?>(null)
    private var avisoActualizacion by mutableStateOf(false)
    private var progresoDescarga by mutableStateOf<Float?>(null)
    private var permisoOverlayConcedido by mutableStateOf(false)
    private var bateriaSinRestriccion by mutableStateOf(false)
    private var permisoNotificaciones by mutableStateOf(false)
    private var permisoSms by mutableStateOf(false)
    private var smsPendientes by mutableStateOf(0)
    private var inicioAutomatico by mutableStateOf(false)
    private var avisoCobro by mutableStateOf<String?>(null)
    private var cobrandoNegocio by mutableStateOf<Long?>(null)
    private var pagoCobro by mutableStateOf<ApiObberix.Pago?>(null)
    private var horaSaludoDemo by mutableStateOf(0)
    /**
     * These flags are plain fields, so flipping them does not update the UI by itself.
     */
    private var demostrandoMensajes = false
    private var girando = false

    /**
     * These are the two Configuracion point markers that count as watched. Any other point value
     * is not in this list.
     */
    private val VIGILADOS = listOf(Configuracion.PUNTO_ALGUNO, Configuracion.PUNTO_SIN_ENROLAR)

    /**
     * This is a snapshot state list, so adding or removing ids recomposes the readers.
     */
    private val nuevos = mutableStateListOf<Long>()

    /**
     * Day and month turns are keyed by utc, falling back to fecha when utc is null. This lets
     * payments without a UTC stamp still be grouped.
     */
    private val turnosDia = Turnos({ it.utc ?: it.fecha })
    private val turnosMes = Turnos({ it.utc ?: it.fecha })
    /**
     * Unlike the day and month turns, this one gets no key function and uses the default that
     * Turnos provides.
     */
    private val turnosRango = Turnos()

    /**
     * This is recomputed only when pagosDia or what turnosDia reads changes. A null list, meaning
     * not loaded yet, is treated as empty, so the derived list is never null.
     */
    private val diaVisibles by derivedStateOf { turnosDia.de(pagosDia ?: emptyList()) }
    private val rangoVisibles by derivedStateOf { turnosRango.de(pagosRango ?: emptyList()) }

    private var fechaPg by mutableStateOf(LocalDate.now(ZONA))
    /**
     * The default payment range starts 30 days before today in ZONA and ends today.
     */
    private var desdePg by mutableStateOf(LocalDate.now(ZONA).minusDays(30))
    private var hastaPg by mutableStateOf(LocalDate.now(ZONA))
    private var pagosPg by mutableStateOf<List<ApiObberix.Pago>?>(null)
    private var cargandoPg by mutableStateOf(false)
    private var errorPg by mutableStateOf(false)

    /**
     * This is the page cursor for the Pg listing. It is plain state, like corteRango and corteDia.
     */
    private var cortePg: String? = null
    private val turnosPg = Turnos()
    private var buscaPg by mutableStateOf("")
    private var negocioPg by mutableStateOf<Long?>(null)
    private var bancoPg by mutableStateOf<String?>(null)
    private var conNotaPg by mutableStateOf(false)
    /**
     * The Pg list limit starts at one step of Datos.PASO_PG.
     */
    private var limitePg by mutableStateOf(Datos.PASO_PG)
    private var reportePg by mutableStateOf<ApiObberix.ReportePunto?>(null)

    /**
     * Follows the same rule as diaVisibles: null pagosPg yields an empty list rather than null.
     */
    private val listaPg by derivedStateOf { turnosPg.de(pagosPg ?: emptyList()) }

    private var mesMm by mutableStateOf(Manifiesto.mes(LocalDate.now(ZONA)))

    private var pagosMm by mutableStateOf<List<ApiObberix.Pago>?>(null)
    private var prevMm by mutableStateOf<List<ApiObberix.Pago>?>(null)
    private var errorMm by mutableStateOf(false)
    private var diaSelMm by mutableStateOf<String?>(null)

    private var reporteMm by mutableStateOf("")

    private val turnosMm = Turnos({ it.utc ?: it.fecha })

    private var pagosPlan by mutableStateOf<List<ApiObberix.Pago>?>(null)

    private var errorPagosPlan by mutableStateOf(false)
    private var pagosPlanNoDisponible by mutableStateOf(false)

    private var bajandoComprobante by mutableStateOf<Long?>(null)

    private var recomendados by mutableStateOf<List<ApiObberix.Recomendado>?>(null)

    private var errorRecomendados by mutableStateOf(false)
    private var recomendadosNoDisponible by mutableStateOf(false)

    private var enviandoEliminar by mutableStateOf<Long?>(null)

    private var bandeja by mutableStateOf<List<ApiObberix.Mensaje>?>(null)
    private var errorMensajes by mutableStateOf(false)
    private var solicitudes by mutableStateOf<List<ApiObberix.Solicitud>?>(null)
    private var errorSolicitudes by mutableStateOf(false)
    private var enviandoSolicitud by mutableStateOf(false)
    private var revisandoNombre by mutableStateOf(false)
    private var motivoAyuda by mutableStateOf<String?>(null)
    private var nombreEnNequi by mutableStateOf<String?>(null)
    private var enviandoInteresado by mutableStateOf(false)

    private var capturaAyuda: Pair<Int, Int>? = null
    private var imagenCrear: Pair<Int, Int>? = null

    private var avisoJob: Job? = null

    private var avisoLista by mutableStateOf<AvisoPago?>(null)

    private var avisoAbierto by mutableStateOf(0)

    private var avisoAtrasado by mutableStateOf(false)

    private var avisoVuelta by mutableStateOf(false)

    private var celulares by mutableStateOf<List<CelularNegocio>?>(null)
    private var buscandoVersion by mutableStateOf(false)
    private var resultadoBusqueda by mutableStateOf<ApiObberix.Version?>(null)

    private var actualizacionObligada by mutableStateOf(false)

    private var mensajeActualizacion by mutableStateOf<String?>(null)

    companion object {
        // A payment notice lasts 5000 ms, which is 5 seconds.
        const val DURACION_AVISO_MS = 5000L

        // The zone is fixed, so "today" and month boundaries are computed the same way whatever
        // time zone the phone is set to.
        val ZONA: ZoneId = ZoneId.of("America/Bogota")

        /** Fecha de hoy en Bogotá. */
        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }
}
