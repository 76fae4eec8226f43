package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.Busqueda
import com.obberix.app.logica.Turnos
import com.obberix.app.model.Pago
import com.obberix.app.model.PuntoCuenta
import com.obberix.app.model.ResumenMes
import com.obberix.app.network.ApiObberix
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Vistas principales de la app. */
enum class Vista { DIA, MES, PAGOS }

/** Periodo de la hoja de Pagos (dueño). */
enum class FechaPg { HOY, AYER, MES, RANGO }

data class EstadoExportacion(
    val cargando: Boolean = false,
    val error: String? = null,
    val archivo: String = "",
    val mensaje: String = "",
    val nuevoInforme: Boolean = false,
    val tipoRemoto: String = "Excel",
)

sealed interface MainUiState {
    /** Cargando datos iniciales y decidiendo qué pantalla mostrar. */
    data object Cargando : MainUiState

    /** Sin cuenta iniciada: login o activación. */
    data class Auth(val rol: Rol, val modo: ModoAuth = ModoAuth.LOGIN) : MainUiState

    /** Sesión iniciada y lista para usar. */
    data class Listo(val error: String? = null) : MainUiState
}

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        // Zona horaria fija de Colombia para que el "hoy" nunca dependa del país/huso
        // que tenga configurado el teléfono.
        val ZONA: ZoneId = ZoneId.of("America/Bogota")

        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    private val app get() = getApplication<App>()
    internal val config: Configuracion = app.config

    /** Instancia de la API recreada cuando cambia la URL base (solo se lee la config de una vez). */
    internal var servidorActivo = ""
    private var apiRef: ApiObberix? = null
    internal val api: ApiObberix
        get() = synchronized(this) {
            // The API is rebuilt when the configured server differs from the one in use, so a
            // changed base URL takes effect on the next access without restarting.
            if (apiRef == null || servidorActivo != config.servidor) {
                servidorActivo = config.servidor
                apiRef = ApiObberix.crear(servidorActivo)
            }
            apiRef!!
        }

    // --- Estado observable (sesión, navegación, decisión de auth) ---
    var ui: MainUiState by mutableStateOf(MainUiState.Cargando)
        private set
    var nombrePunto: String by mutableStateOf("")
        private set
    var esDueno: Boolean by mutableStateOf(false)
        private set
    var puntos: List<PuntoCuenta> by mutableStateOf(emptyList())
        private set
    var vista: Vista by mutableStateOf(Vista.DIA)

    // --- Estado observable (carga de datos por vista) ---
    var pagosHoy: List<Pago> by mutableStateOf(emptyList())
        private set
    var cargandoHoy: Boolean by mutableStateOf(false)
        private set

    var dia: LocalDate by mutableStateOf(hoy())
    var pagosDia: List<Pago> by mutableStateOf(emptyList())
        internal set
    var cargandoDia: Boolean by mutableStateOf(false)
        private set
    var filtroPunto: Long? by mutableStateOf(null)
    internal var corteDia: String? = null
    private val turnosDia = Turnos()

    var mes: YearMonth by mutableStateOf(YearMonth.now(ZONA))
    var diasMes: List<Resumen> by mutableStateOf(emptyList())
        private set
    var cargandoMes: Boolean by mutableStateOf(false)
        private set
    var mesInicio: ResumenMes? by mutableStateOf(null)
        private set
    private val turnosMes = Turnos()

    var pagos by mutableStateOf<List<Pago>>(emptyList())
        private set
    var cargandoHistorial by mutableStateOf(false)
        private set
    private var citaActual by mutableStateOf<String?>(null)
    var historialAgotado by mutableStateOf(false)
        private set

    var error: String? by mutableStateOf(null)
        internal set

    data class ClaveEvento(val idPunto: Long, val idMensaje: String)
    data class EventoNotificacion(
        val clave: ClaveEvento,
        val estado: String,
        val pagador: String?,
        val valor: Double?,
        val motivo: String?,
    )
    var eventoNotificacion: EventoNotificacion? by mutableStateOf(null)

    internal var versionCuenta by mutableLongStateOf(0L)
    internal val turnoSesion = Turnos()

    // --- Hoja de Pagos (dueño) ---
    var fechaPg: FechaPg by mutableStateOf(FechaPg.HOY)
        private set
    var desdePg: LocalDate by mutableStateOf(hoy())
        private set
    var hastaPg: LocalDate by mutableStateOf(hoy())
        private set
    var pagosPg: List<Pago> by mutableStateOf(emptyList())
        private set
    var cargandoPg: Boolean by mutableStateOf(false)
        private set
    var errorPg: String? by mutableStateOf(null)
        private set
    private val turnosPg = Turnos()
    var buscaPg: String by mutableStateOf("")
        private set
    var negocioPg: Long? by mutableStateOf(null)
        private set
    var bancoPg: String? by mutableStateOf(null)
        private set
    var conNotaPg: Boolean by mutableStateOf(false)
        private set
    var limitePg: Int by mutableStateOf(40)
        private set

    // --- Exportación de informes (dueño) ---
    /** Estado de la creación remota de informes Excel o CSV. */
    var reportePg: EstadoExportacion by mutableStateOf(EstadoExportacion())
        private set

    /** Pagos de la hoja filtrados por negocio, banco, nota y texto de búsqueda. */
    val listaPg: List<Pago> by derivedStateOf {
        // HOY always uses pagosHoy; the other periods use pagosPg, and only for the owner.
        val base = if (fechaPg != FechaPg.HOY && esDueno) pagosPg else pagosHoy
        val consulta = buscaPg.trim()
        val conLetras = consulta.any { it.isLetter() }
        base.filter { pago ->
            if (negocioPg != null && pago.puntoId != negocioPg) return@filter false
            // `&&` binds tighter than `||`: a payment is dropped if it is from another bank than
            // bancoPg, or if conNotaPg is on and it has no note.
            if (bancoPg != null && pago.banco != bancoPg || conNotaPg && pago.nota == null) return@filter false
            if (consulta.isNotEmpty() && !Busqueda.coincide(pago.pagador, pago.valor, consulta)) {
                // Solo se busca en la nota si la consulta tiene letras.
                if (!conLetras) return@filter false
                if (!Busqueda.normalizar(pago.nota?.texto).contains(Busqueda.normalizar(consulta))) {
                    return@filter false
                }
            }
            true
        }
    }

    init {
        // An empty server falls back to the default URL before the first API access in
        // decidirAuth.
        if (config.servidor.isEmpty()) config.servidor = Configuracion.URL_POR_DEFECTO
        if (config.versionIgnorada == null) {
            // On first run the installed version is stored as ignored, so the user is not prompted
            // about the version already installed.
            config.versionIgnorada = BuildConfig.VERSION_NAME
        }
        decidirAuth()
    }

    // --- Decisión de pantalla ---

    /** Decide la pantalla según el rol guardado y verifica que la sesión siga vigente. */
    fun decidirAuth(rol: Rol? = null) {
        val ancla = turnoSesion.nuevo()
        val versionSesion = version()
        val alcance = config.claveAlcance
        val alcanceReportado = ModoVisual.alcanzaPresentacion(versionSesion)
        // The Auth screen is shown while the account check runs; a successful response then
        // replaces it.
        ui = MainUiState.Auth(rol ?: config.rol ?: Rol.PUNTO)
        error = null
        viewModelScope.launch {
            try {
                val lista = obtenerPuntosMismaCuenta(api, alcance)
                // Applies the result only if no newer decidirAuth started and the session version
                // did not change meanwhile; otherwise a slow response could overwrite a newer
                // session.
                if (turnoSesion.vigente(ancla) && versionCuenta == versionSesion) {
                    aplicarPuntos(lista, alcanceReportado)
                }
            } catch (e: Exception) {
                // The offline fallback applies only when no role was passed explicitly; with an
                // explicit role the Auth screen set above stays.
                if (turnoSesion.vigente(ancla) && versionCuenta == versionSesion && rol == null) {
                    decidirAuthOffline()
                }
            }
        }
    }

    /** Sin red: el modo de presentación permite entrar con datos suministrados por un responsable. */
    private fun decidirAuthOffline() {
        when {
            config.esDueno && ModoVisual.esDueno ->
                ui = MainUiState.Listo(error = "Sin conexión: se muestra el modo de presentación.")
            config.esPunto &&
                config.versionesConocidas().any { ModoVisual.aplicaAVersion(it) } ->
                ui = MainUiState.Listo(error = "Sin conexión: se muestra el panel de ejemplo.")
            else -> ui = MainUiState.Auth(rol = config.rol ?: Rol.PUNTO)
        }
    }

    /** Aplica la respuesta de /auth/cuenta: solo continúa si la sesión en uso es de esta cuenta. */
    private fun aplicarPuntos(
        lista: List<PuntoCuenta>,
        alcanceReportado: Boolean,
        presentacion: Boolean = false,
    ) {
        val rol = if (alcanceReportado) config.rolReportado else config.rol
        val acceso = if (alcanceReportado) config.accesoReportado else config.acceso
        when {
            ModoVisual.sesionVigente(rol) && ModoVisual.aplicaAlAcceso(acceso) -> {
                puntos = ModoVisual.puntosVirtuales()
                nombrePunto = ModoVisual.NOMBRE_PUNTO
                esDueno = true
                filtroPunto = null
                vista = Vista.DIA
                // versionCuenta records which session these points belong to; pending loads
                // compare against it.
                versionCuenta = version()
                ui = MainUiState.Listo(error = ModoVisual.AVISO)
            }
            // An empty list means the session no longer has points, so it goes back to the login
            // screen.
            lista.isEmpty() -> {
                ui = MainUiState.Auth(rol = rol ?: Rol.PUNTO)
            }
            rol == Rol.DUENO -> {
                puntos = lista.sortedBy { it.nombre.lowercase() }
                // The owner's name comes from the point matching config.puntoId; if none matches,
                // the stored name is used.
                nombrePunto = puntos.firstOrNull { it.id == config.puntoId }?.let { negocioEfectivo(it) }
                    ?: config.nombrePunto
                esDueno = true
                filtroPunto = null
                vista = Vista.DIA
                versionCuenta = version()
                ui = MainUiState.Listo()
            }
            else -> {
                puntos = lista
                nombrePunto = config.nombrePunto
                esDueno = false
                filtroPunto = null
                vista = Vista.DIA
                versionCuenta = version()
                // En el modo no puede salir "no conectados" por el panel de ejemplo.
                if (!presentacion) verificarConexionPunto()
                ui = MainUiState.Listo(error = if (presentacion) ModoVisual.AVISO else null)
            }
        }
    }

    fun errorLogin(mensaje: String) {
        ui = MainUiState.Auth(rol = config.rol ?: Rol.PUNTO, modo = ModoAuth.LOGIN)
        error = mensaje
    }

    /** Tras el login, si el backend avisa, es que el SMTP no pudo enviar el correo. */
    fun avisarSinCorreo(mensaje: String?) {
        if (mensaje != null) app.toast(mensaje)
    }

    // --- Carga de datos por vista ---

    private fun cargarDia() {
        val token = config.tokenPunto ?: return
        val fecha = dia.toString()
        val turno = turnosDia.nuevo()
        corteDia = null
        cargandoDia = true
        viewModelScope.launch {
            try {
                val filtro = filtroPunto
                val r: ApiObberix.DiaConPagos = withContext(Dispatchers.IO) {
                    api.diaConPagos(token, fecha, filtro)
                }
                // Stale responses (a newer cargarDia already started) are dropped so an older date
                // never replaces the current one.
                if (turnosDia.vigente(turno)) {
                    pagosDia = r.pagos
                    corteDia = r.corte
                }
                // error is cleared even if the response was stale, since the request itself
                // succeeded.
                error = null
            } catch (e: Exception) {
                if (turnosDia.vigente(turno)) manejarError(e)
            }
            // Only the latest load turns the spinner off; an older load finishing first must not
            // hide the newer one in progress.
            if (turnosDia.vigente(turno)) cargandoDia = false
        }
    }

    private fun cargarMes() {
        val token = config.tokenPunto ?: return
        val clave = mes.toString()
        val turno = turnosMes.nuevo()
        cargandoMes = true
        viewModelScope.launch {
            try {
                val filtro = filtroPunto
                val r: ResumenMes = withContext(Dispatchers.IO) {
                    api.resumenMes(token, clave, filtro)
                }
                if (turnosMes.vigente(turno)) {
                    // Days are ordered newest first, e.g. the 30th before the 1st.
                    diasMes = r.dias.sortedByDescending { it.fecha }
                }
                error = null
            } catch (e: Exception) {
                if (turnosMes.vigente(turno)) {
                    manejarError(e, mensajeSinRed = "Sin conexión: el resumen puede estar incompleto.")
                }
            }
            if (turnosMes.vigente(turno)) cargandoMes = false
        }
    }

    private fun cargarMesInicio() {
        val token = config.tokenPunto
        if (token == null || !config.esDueno) return
        viewModelScope.launch {
            try {
                // mesInicio is written without a turn check, so the last response to arrive wins.
                mesInicio = withContext(Dispatchers.IO) { api.resumenMesInicio(token) }
            } catch (e: Exception) {
                // Sin resumen inicial: se conserva el valor anterior.
            }
        }
    }

    // --- Hoja de Pagos (dueño) ---

    fun periodoPg(): Pair<LocalDate, LocalDate> = when (fechaPg) {
        FechaPg.HOY -> hoy() to hoy()
        FechaPg.AYER -> {
            val ayer = hoy().minusDays(1)
            ayer to ayer
        }
        // From the first day of the current month up to today, e.g. on the 17th it covers the 1st
        // to the 17th.
        FechaPg.MES -> hoy().withDayOfMonth(1) to hoy()
        FechaPg.RANGO -> desdePg to hastaPg
    }

    val filtrosHojaPg: Int
        get() = (if (negocioPg != null) 1 else 0) + (if (bancoPg == null) 0 else 1) + (if (conNotaPg) 1 else 0)

    val bancosCuentaPg: List<String>
        get() = bancosDePg(negocioPg)

    /** Bancos activos en los puntos o vistos en los pagos, en un orden fijo. */
    private fun bancosDePg(negocio: Long?): List<String> {
        val bancos = puntos
            .filter { negocio == null || it.id == negocio }
            .flatMap { cuenta -> cuenta.bancos?.activos.orEmpty().map { it.banco } }
            .toMutableSet()
        (pagosHoy + pagosPg)
            .filter { negocio == null || it.puntoId == negocio }
            .forEach { bancos.add(it.banco) }
        // Only these four banks are offered, always in this order; other bank names seen are
        // ignored.
        return listOf("nequi", "bancolombia", "bbva", "rappi").filter { it in bancos }
    }

    fun ponerFechaPg(f: FechaPg) {
        if (!esDueno) return
        fechaPg = f
        // Changing the period resets the page size to 40 rows.
        limitePg = 40
        if (f == FechaPg.HOY) {
            pagosPg = emptyList()
            errorPg = null
            cargandoPg = false
            // Invalida cualquier carga de la hoja que siga en curso.
            turnosPg.nuevo()
            return
        }
        // The previous period's rows are cleared before loading, so they never show under the new
        // period.
        pagosPg = emptyList()
        cargarPg()
    }

    fun ponerRangoPg(desde: LocalDate, hasta: LocalDate) {
        desdePg = desde
        hastaPg = hasta
        limitePg = 40
        // Dates are stored in any mode, but a reload happens only when the range period is
        // selected.
        if (fechaPg == FechaPg.RANGO) cargarPg()
    }
}
