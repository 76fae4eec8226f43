package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.obberix.app.BuildConfig
import com.obberix.app.config.Configuracion
import com.obberix.app.config.ModoAviso
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.logica.CatalogoVoces
import com.obberix.app.logica.FormularioClave
import com.obberix.app.model.Cobro
import com.obberix.app.model.CuentaResumen
import com.obberix.app.model.MiPlan
import com.obberix.app.model.Pago
import com.obberix.app.model.Perfil
import com.obberix.app.model.PuntoCuenta
import com.obberix.app.model.QrNegocio
import com.obberix.app.model.ResumenMes
import com.obberix.app.model.ServicioPunto
import com.obberix.app.model.Vendedor
import com.obberix.app.model.VersionApp
import com.obberix.app.network.ApiObberix
import java.io.File

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val config = Configuracion(application)
    /**
     * Network use is tied to the build type: release builds use the network and debug builds
     * don't, so the demo mode below only runs in debug.
     */
    private val conRed: Boolean = !BuildConfig.DEBUG

    var errorRango by mutableStateOf<String?>(null)
        private set
    var rangoConsultado by mutableStateOf(false)
        private set

    var exportacion by mutableStateOf<EstadoExportacion?>(null)
        private set

    var perfil by mutableStateOf<Perfil?>(null)
        private set
    var cargandoPerfil by mutableStateOf(false)
        private set
    var errorPerfil by mutableStateOf<String?>(null)
        private set
    var miPlan by mutableStateOf<MiPlan?>(null)
        private set
    var errorPlan by mutableStateOf<String?>(null)
        private set
    /** Mientras se envía la solicitud del plan. */
    var enviandoPlan by mutableStateOf(false)
        private set
    var cobro by mutableStateOf<Cobro?>(null)
        /**
         * The internal setter lets other code in this module change the charge, unlike the private
         * setters nearby.
         */
        internal set
    var qrNegocios by mutableStateOf<List<QrNegocio>?>(null)
        internal set
    var visorQr by mutableStateOf<VisorQr?>(null)
        private set
    var subidaQr by mutableStateOf<SubidaQr?>(null)
        internal set
    var elegirQrDe by mutableStateOf<Long?>(null)
        private set
    var cerrables by mutableStateOf<List<ApiObberix.SesionCerrable>?>(null)
        private set
    var cupoCerrables by mutableStateOf(0)
        private set
    /**
     * This is a plain field, not Compose state, so changing it does not recompose any screen.
     */
    var puntoCerrables: Long? = null
        private set
    var errorSolicitudPlan by mutableStateOf<String?>(null)
        private set

    // ── Avisos: cómo y qué te dice la app ──
    var modoAviso by mutableStateOf<ModoAviso?>(null)
        private set
    var velocidadVoz by mutableStateOf<VelocidadVoz?>(null)
        private set
    var controlRemoto by mutableStateOf(false)
        private set
    var vozAvisos by mutableStateOf<String?>(null)
        private set
    var decirQuien by mutableStateOf(false)
        private set
    var sonidoPago by mutableStateOf<String?>(null)
        private set

    var decirNegocioEscogido by mutableStateOf<Boolean?>(null)
        private set

    val catalogoVoces: CatalogoVoces = CatalogoVoces(application)
    var vocesListas by mutableStateOf<Set<String>>(emptySet())
        internal set
    var descargaVoz by mutableStateOf<DescargaVoz?>(null)
        internal set
    var avisoVoz by mutableStateOf<String?>(null)
    var probarSinRed by mutableStateOf<String?>(null)
        internal set

    var guardandoNota by mutableStateOf(false)
        private set
    var errorNota by mutableStateOf<String?>(null)
        private set

    /**
     * Photos are kept by business id as raw bytes, and since this is a snapshot map, adding or
     * replacing an entry recomposes readers.
     */
    val fotosNegocios: SnapshotStateMap<Long, ByteArray> = mutableStateMapOf()

    var subiendoFotoNegocio by mutableStateOf<Long?>(null)
        private set

    var claveActual by mutableStateOf<String?>(null)
        private set
    var claveNueva by mutableStateOf<String?>(null)
        private set
    var claveRepetida by mutableStateOf<String?>(null)
        private set
    var erroresClave by mutableStateOf<Map<FormularioClave.Campo, String>?>(null)
        private set
    var claveCambiada by mutableStateOf<Int?>(null)
        private set

    /**
     * Plain field with no Compose state, so the UI does not react when it changes.
     */
    var girando: Boolean = false

    var error by mutableStateOf<String?>(null)
        internal set

    var errorCodigo by mutableStateOf<String?>(null)
        internal set

    /** Deja a la vez el mensaje de error y el código con que falló la entrada. */
    internal fun errorDeEntrada(mensaje: String?, codigo: String?) {
        // Both values are written together, so a code is never left over from an earlier failure
        // with a new message.
        error = mensaje
        errorCodigo = codigo
    }

    var activando by mutableStateOf(false)
        private set

    var vendedores by mutableStateOf<List<Vendedor>?>(null)
        private set
    var codigoVendedor by mutableStateOf<Vendedor?>(null)
        private set
    var ventanaVendedor by mutableStateOf(false)
        private set
    var guardandoVendedor by mutableStateOf(false)
        private set
    var errorVendedor by mutableStateOf<String?>(null)
        private set

    var negociosVendedor by mutableStateOf<List<Pair<Long, String>>?>(null)
        internal set
    var entroEn by mutableStateOf<Long?>(null)
        internal set

    var versionNueva by mutableStateOf<VersionApp?>(null)
        private set
    var avisoActualizacion by mutableStateOf<VersionApp?>(null)
        private set
    var progresoDescarga by mutableStateOf<Float?>(null)
        internal set

    /** El APK ya descargado. */
    var apkDescargado: File? = null
        private set

    var permisoOverlayConcedido by mutableStateOf(false)
        private set
    var bateriaSinRestriccion by mutableStateOf(false)
        private set
    var permisoNotificaciones by mutableStateOf(false)
        private set
    var permisoSms by mutableStateOf(false)
        private set
    var smsPendientes by mutableStateOf(0)
        private set
    var inicioAutomatico by mutableStateOf<Boolean?>(null)
        private set

    /**
     * Pinta la app con datos de ejemplo cargados a mano, sin red. Solo para pruebas: falla si la
     * app está conectada a la red.
     */
    internal fun demostracion(
        dueno: Boolean,
        negocios: List<PuntoCuenta>,
        hoy: List<Pago>,
        mesTotal: Long,
        mesCantidad: Int,
        perfilDemo: Perfil?,
        app: VersionApp?,
        pagoGrande: Pago?,
        vendedoresDemo: List<Vendedor> = emptyList(),
        servicio: List<ServicioPunto> = emptyList(),
        cuentaDemo: CuentaResumen? = null,
        llaveDemo: Vendedor? = null,
        /** El nombre del vendedor cuando se simula la sesión de uno. */
        nombreVendedorDemo: String = "Vendedor Ejemplo",
        celularesDemo: ApiObberix.Celulares? = null,
        planDemo: MiPlan? = null,
        cobroDemo: Cobro? = null,
        qrDemo: List<QrNegocio>? = null,
    ) {
        // Throws IllegalStateException in release builds, so demo data can never overwrite a real
        // session.
        check(!conRed) { "solo para pruebas" }
        esPunto = true
        esDueno = dueno
        activada = true
        // The first business becomes the active point; with an empty list the point id falls back
        // to 0.
        config.puntoId = negocios.firstOrNull()?.id ?: 0L
        nombrePunto = negocios.firstOrNull()?.nombre
        // Only an owner with no businesses is marked as missing a main point; a seller with an
        // empty list is not.
        sinPrincipal = dueno && negocios.isEmpty()
        // Owners see their businesses as points, while sellers get none here and see them through
        // negociosVendedor instead.
        puntos = if (dueno) negocios else emptyList()
        // For a seller each business becomes an id-and-name pair, for example a business with id 7
        // named "Centro" becomes 7 to "Centro".
        negociosVendedor = if (dueno) emptyList() else negocios.map { it.id to it.nombre }
        nombreVendedor = if (dueno) null else nombreVendedorDemo
        // Points count as loaded only for owners, matching the fact that only owners receive a
        // points list.
        puntosCargados = dueno
        cuenta = cuentaDemo
        // The same payments list fills the today, day and range views, so all three show identical
        // data in the demo.
        pagosHoy = hoy
        pagosDia = hoy
        pagosRango = hoy
        // Marked as queried so the range view shows the demo payments instead of an empty
        // first-load state.
        rangoConsultado = true
        // The month summary exists only for owners; sellers get null, and the total and count are
        // taken as given.
        mesInicio = if (dueno) ResumenMes(emptyList(), mesTotal, mesCantidad, emptyList()) else null
        perfil = perfilDemo
        versionNueva = app
        pago = pagoGrande
        conectado = true
        bateriaSinRestriccion = true
        permisoOverlayConcedido = true
        // The nequi value comes from the first business, so it is null when there are no
        // businesses.
        nequi = negocios.firstOrNull()?.nequi
        vendedores = vendedoresDemo
        celulares = celularesDemo
        codigoVendedor = llaveDemo
        servicios = servicio
        miPlan = planDemo
        cobro = cobroDemo
        qrNegocios = qrDemo
        // El plan del vendedor vence en 3 h.
        if (!dueno) venceEn = System.currentTimeMillis() + 3 * 60 * 60_000
    }
}
