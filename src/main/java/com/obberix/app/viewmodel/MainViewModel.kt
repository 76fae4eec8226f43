package com.obberix.app.viewmodel

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.BuildConfig
import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.config.Configuracion
import com.obberix.app.config.ModoAviso
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.logica.AltaNegocio
import com.obberix.app.logica.AltaNegocioLogica
import com.obberix.app.logica.AsistenteBanco
import com.obberix.app.logica.AsistenteBancoLogica
import com.obberix.app.logica.Busqueda
import com.obberix.app.logica.CatalogoVoces
import com.obberix.app.logica.CorreoLogica
import com.obberix.app.logica.DecisionAcceso
import com.obberix.app.logica.EstadoAcceso
import com.obberix.app.logica.FormularioClave
import com.obberix.app.logica.FormularioPunto
import com.obberix.app.logica.FrasesAviso
import com.obberix.app.logica.QrBreB
import com.obberix.app.logica.Rango
import com.obberix.app.logica.Turnos
import com.obberix.app.model.BandejaMensajes
import com.obberix.app.model.CatalogoBancos
import com.obberix.app.model.Cobro
import com.obberix.app.model.CuentaResumen
import com.obberix.app.model.DatosPunto
import com.obberix.app.model.DireccionUbicacion
import com.obberix.app.model.EfectoPlan
import com.obberix.app.model.EstadoNequi
import com.obberix.app.model.HorarioSol
import com.obberix.app.model.ListaSolicitudes
import com.obberix.app.model.MiPlan
import com.obberix.app.model.NotaPago
import com.obberix.app.model.Pago
import com.obberix.app.model.PagoPlan
import com.obberix.app.model.Perfil
import com.obberix.app.model.PuntoCuenta
import com.obberix.app.model.QrNegocio
import com.obberix.app.model.Recomendado
import com.obberix.app.model.Resumen
import com.obberix.app.model.ResumenMes
import com.obberix.app.model.ServicioPunto
import com.obberix.app.model.SolicitudEliminar
import com.obberix.app.model.Vendedor
import com.obberix.app.model.VersionApp
import com.obberix.app.network.ApiObberix
import com.obberix.app.network.ApiObberix.ErrorApi
import com.obberix.app.service.EstadoSesion
import com.obberix.app.service.PagoService
import com.obberix.app.speech.AlmacenVoces
import com.obberix.app.speech.DescargaVoces
import com.obberix.app.speech.MuestraVoz
import com.obberix.app.speech.SonidoPago
import com.obberix.app.work.ComprobarAcceso
import com.obberix.app.work.VigilanteServicio
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Periodo de la hoja de Pagos (dueño). */
enum class FechaPg { HOY, AYER, MES, RANGO }

/**
 * Holds the state for every screen as Compose state, so reads recompose the UI. Setters are private,
 * or internal where a helper of this package writes the value, so only this view model and its
 * helpers change the values. It lives as long as the viewModelScope.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        // Zona horaria fija de Colombia para que el "hoy" nunca dependa del país/huso
        // que tenga configurado el teléfono.
        val ZONA: ZoneId = ZoneId.of("America/Bogota")

        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    /**
     * The config is built from the Application rather than an Activity, so it can live as long as
     * this view model.
     */
    internal val config = Configuracion(application)
    /**
     * Network use is tied to the build type: release builds use the network and debug builds
     * don't, so the demo mode below only runs in debug.
     */
    private val conRed: Boolean = !BuildConfig.DEBUG

    /** Instancia de la API recreada cuando cambia la URL base (solo se lee la config de una vez). */
    internal var servidorActivo = ""
    private var apiRef: ApiObberix? = null
    internal val api: ApiObberix
        get() = synchronized(this) {
            // The API is rebuilt when the configured server differs from the one in use, so a
            // changed base URL takes effect on the next access without restarting.
            if (apiRef == null || servidorActivo != config.servidor) {
                servidorActivo = config.servidor
                apiRef = ApiObberix(servidorActivo)
            }
            apiRef!!
        }

    /**
     * These fields copy config values once, at construction. Later changes in config only show up
     * here if the view model reassigns them.
     */
    var activada by mutableStateOf(config.activada); private set
    var esPunto by mutableStateOf(config.esPunto); private set
    var esDueno by mutableStateOf(config.esDueno); private set
    var esReceptor by mutableStateOf(config.esReceptor); private set
    var nombrePunto by mutableStateOf(config.nombrePunto); private set
    var nombreVendedor by mutableStateOf<String?>(null); internal set
    /** True mientras se crea la cuenta o se entra a La Familia. */
    var registrando by mutableStateOf(false); internal set
    /** True mientras se consulta la cédula en el registro. */
    var consultando by mutableStateOf(false); private set
    /** True mientras se entra con una llave ya existente. */
    var iniciandoSesion by mutableStateOf(false); private set
    /** La cédula como se está escribiendo. */
    var documentoRegistro by mutableStateOf(""); private set
    /** El formulario del registro: todos sus pedazos juntos. */
    val formRegistro = mutableStateMapOf<String, String>()
    /** La foto de la cara, para que calce con la de la cédula, si la hay. */
    var fotoRegistro by mutableStateOf<ByteArray?>(null)
    /** El código de recuperación que queda guardado la primera vez. */
    var codigoRecuperacion by mutableStateOf(""); private set
    /** Negocios entre los que escoge quien entra. */
    var negociosParaEscoger by mutableStateOf<List<Pair<Long, String>>>(emptyList()); private set
    var mensajeSalida by mutableStateOf(config.mensajeSalida); private set
    var politica by mutableStateOf<ApiObberix.PoliticaDatos?>(null); private set
    var cargandoPolitica by mutableStateOf(false); private set
    var errorPolitica by mutableStateOf(false); private set
    /** Reglas del juego de esta versión. Null mientras se carga. */
    var terminos by mutableStateOf<ApiObberix.PoliticaDatos?>(null); private set
    var terminosPospuestos by mutableStateOf(false); private set
    var aceptandoTerminos by mutableStateOf(false); private set
    var errorTerminos by mutableStateOf<String?>(null); private set
    var nequi by mutableStateOf<EstadoNequi?>(null); internal set
    /** Los datos que van en la factura: {nombre, nit, direccion, telefono}. */
    var datosNegocio by mutableStateOf<Map<String, String>>(emptyMap()); internal set
    /** A qué números de celular avisa cuando entra un pago. */
    var numerosNotificacion by mutableStateOf<List<String>>(emptyList()); internal set
    var guardandoNequi by mutableStateOf(false); private set
    var puntos: List<PuntoCuenta> by mutableStateOf(emptyList())
        internal set
    var puntosCargados by mutableStateOf(false); internal set
    var errorPuntos by mutableStateOf<String?>(null); internal set
    /** True cuando el dueño no tiene ningún negocio principal. */
    var sinPrincipal by mutableStateOf(esDueno && config.puntoId == 0L); private set

    var ventanaPunto by mutableStateOf<Long?>(null); private set
    var erroresPunto by mutableStateOf<Map<String, String>>(emptyMap()); private set

    var filtroPunto: Long? by mutableStateOf(null)
    var mesInicio: ResumenMes? by mutableStateOf(null)
        private set
    var guardandoPunto by mutableStateOf(false); internal set
    var catalogoBancos by mutableStateOf<CatalogoBancos?>(null); private set
    var asistente by mutableStateOf<AsistenteBanco?>(null); internal set
    var erroresBanco by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var guardandoBanco by mutableStateOf(false); private set
    var alta by mutableStateOf<AltaNegocio?>(null); internal set
    var errorAlta by mutableStateOf<String?>(null); internal set
    var venceEn by mutableStateOf(config.venceEnPunto); internal set
    var accesoPorConfirmar by mutableStateOf(false); internal set
    /**
     * This is true only if a vendor key was already stored when the view model was created.
     */
    var puedeVolverAEntrar by mutableStateOf(config.llaveVendedor != null); private set
    /** El vendedor dejó de darle acceso. */
    var suspendido by mutableStateOf(false); internal set
    /** Todos los servicios con sus precios. */
    var servicios by mutableStateOf<List<ServicioPunto>>(emptyList()); internal set
    /** Cuándo perdió el teléfono el contacto con MIS PAGOS; 0 si conectado. */
    var desconectadoDesde by mutableStateOf(0L); private set
    var pagoAtrasado by mutableStateOf(false); private set
    var guardandoClave by mutableStateOf(false); internal set
    /** La foto real del punto, subida a MIS PAGOS. */
    var fotoPunto by mutableStateOf<ByteArray?>(null); internal set

    var cuenta by mutableStateOf<CuentaResumen?>(null); internal set
    var fotoCuenta by mutableStateOf<ByteArray?>(null); internal set

    var subiendoFotoCuenta by mutableStateOf(false); private set

    /** El último pago que llegó. */
    var pago by mutableStateOf<Pago?>(null); private set
    var pagoSequence by mutableStateOf(0); private set
    var mostrarDestello by mutableStateOf(false); private set
    var conectado by mutableStateOf(false); private set
    var pestana by mutableStateOf(Pestana.HOY); private set
    var dia by mutableStateOf(hoy()); private set
    var pagosDia: List<Pago> by mutableStateOf(emptyList())
        internal set
    var cargandoDia by mutableStateOf(false); private set
    var pagosHoy by mutableStateOf<List<Pago>>(emptyList()); private set
    var cargandoHoy by mutableStateOf(false); private set
    /**
     * The current month is taken in the same zone as the day, so the month view and the day view
     * agree around midnight.
     */
    var mes by mutableStateOf(YearMonth.now(ZONA)); private set
    var diasMes: List<Resumen> by mutableStateOf(emptyList())
        private set
    var cargandoMes by mutableStateOf(false); private set
    var busqueda by mutableStateOf(""); private set
    var pagoAbierto by mutableStateOf<Pago?>(null); private set

    /**
     * The range starts as just today, so the range view has a valid value before the user picks
     * one.
     */
    var rango by mutableStateOf(Rango.hoy(hoy())); private set
    var pagosRango by mutableStateOf<List<Pago>>(emptyList()); internal set
    var cargandoRango by mutableStateOf(false); private set
    var errorRango by mutableStateOf<String?>(null)
        private set
    var rangoConsultado by mutableStateOf(false)
        private set

    /**
     * Each view gets its own Turnos, so loading a day, a month or a range keeps its turn state
     * apart from the others.
     */
    val turnosDia = Turnos()
    val turnosMes = Turnos()
    val turnosRango = Turnos()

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
    var modoAviso by mutableStateOf(config.modoAviso); private set
    var velocidadVoz by mutableStateOf(config.velocidadVoz); private set
    var controlRemoto by mutableStateOf(config.controlRemoto); private set
    var vozAvisos by mutableStateOf(config.vozAvisos); private set
    var decirQuien by mutableStateOf(config.decirQuien); private set

    var sonidoPago by mutableStateOf(config.sonidoPago); private set
    var decirNegocioEscogido by mutableStateOf(config.decirNegocioEscogido); private set
    /** Null si el almacén de voces no se pudo leer. */
    val catalogoVoces: CatalogoVoces? = runCatching { AlmacenVoces.catalogo(application) }.getOrNull()
    /**
     * A read failure here gives an empty set, so no voice is shown as ready rather than the app
     * crashing at startup.
     */
    var vocesListas by mutableStateOf(
        runCatching { AlmacenVoces.listas(application) }.getOrElse { emptySet() }
    ); internal set
    var descargaVoz by mutableStateOf<DescargaVoz?>(null)
        internal set
    var avisoVoz by mutableStateOf<String?>(null)
    var probarSinRed by mutableStateOf<String?>(null)
        internal set

    var guardandoNota by mutableStateOf(false)
        private set
    var errorNota by mutableStateOf<String?>(null)
        private set

    var subiendoFotoNegocio by mutableStateOf<Long?>(null)
        private set

    var claveActual by mutableStateOf(""); private set
    var claveNueva by mutableStateOf(""); private set
    var claveRepetida by mutableStateOf(""); private set
    var erroresClave by mutableStateOf<Map<FormularioClave.Campo, String>>(emptyMap())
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

    var negociosVendedor by mutableStateOf<List<Pair<Long, String>>>(emptyList())
        internal set
    var entroEn by mutableStateOf<Long?>(null)
        internal set

    var versionNueva by mutableStateOf<VersionApp?>(null)
        internal set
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

    /** Nombre con que se firma una nota puesta sin red: el del vendedor o el de la cuenta. */
    private val nombreSaludo get() = nombreVendedor ?: cuenta?.nombre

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
    var reportePg by mutableStateOf<EstadoExportacion?>(null)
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

    fun activar(codigo: String, alTerminar: (Boolean) -> Unit) {
        // Uppercasing and dropping separators lets keys typed with spaces or dashes match; the
        // length check runs on the cleaned text, so "ab-12 cd" counts as 6 characters.
        val limpio = codigo.uppercase().filter(Char::isLetterOrDigit)
        if (limpio.length < 6) {
            error = "La llave tiene 8 letras y números."
            return
        }
        activando = true
        error = null
        errorCodigo = null
        viewModelScope.launch {
            val activo = try {
                val a = withContext(Dispatchers.IO) { ActivarPunto(this@MainViewModel, limpio).ejecutar() }
                guardarNegocio(
                    token = a.token,
                    rol = a.rol ?: "dueno",
                    puntoId = a.puntoId ?: 0,
                    nombre = a.puntoNombre ?: a.nombre,
                    vence = a.venceEn,
                    credencialDiagnostico = a.credencialDiagnostico,
                )
                // Solo se recuerda la llave cuando es de un vendedor.
                config.llaveVendedor = if (a.rol == "vendedor") limpio else null
                puedeVolverAEntrar = false
                true
            } catch (e: Exception) {
                // The server error name is kept apart from the message so callers can react to
                // "llave_en_uso" or "cupo_lleno" without parsing text.
                if (e is ApiObberix.ErrorApi) errorCodigo = e.error
                error = if (e is ApiObberix.ErrorApi) {
                    when (e.error) {
                        // El mensaje viene del servidor; si llega vacío se usa uno fijo.
                        "llave_en_uso" -> e.cuerpo.optString("mensaje").ifBlank {
                            "Esta llave ya está en uso en otro celular. Pídale al dueño que la libere."
                        }
                        "cupo_lleno" -> e.cuerpo.optString("mensaje").ifBlank {
                            "Esta cuenta ya tiene abiertos todos los celulares permitidos."
                        }
                        else -> when (e.codigo) {
                            // Vencida o revocada: la guardada ya no sirve, no la deje puesta.
                            404 -> {
                                // Only a stored vendor key matching the rejected one is cleared,
                                // so a mistyped key never erases a valid saved one; blocking
                                // re-entry keeps a dead key from being offered again.
                                if (limpio == config.llaveVendedor) {
                                    config.llaveVendedor = null
                                    puedeVolverAEntrar = false
                                }
                                "Esa llave no sirve: ya se venció, se la quitaron o está mal escrita."
                            }
                            409 -> "Esa llave es para un celular receptor de ObbeRix, no para esta app. No se gastó."
                            429 -> "Demasiados intentos. Espere 10 minutos."
                            else -> "El servidor respondió con un error (${e.codigo})."
                        }
                    }
                } else {
                    "No hay conexión con el servidor. Revise el internet."
                }
                false
            }
            activando = false
            // On failure only the roles are reread, so the screen keeps matching whatever session
            // was already stored.
            if (activo) sesionAbierta() else leerRoles()
            alTerminar(activo)
        }
    }

    // Datos del celular y de la app.
    internal fun infoDispositivo(): JSONObject = JSONObject()
        .put("modelo", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("android", Build.VERSION.RELEASE)
        .put("version", "3.12.1")
        .put("variante", "punto")
        .put("instalacion", config.instalacion)
        .put("reanuda", "si")

    internal fun guardarNegocio(
        token: String, rol: String, puntoId: Long, nombre: String?,
        vence: String? = null, credencialDiagnostico: String? = null,
    ) {
        // Un token distinto: nada de la sesión anterior sobrevive.
        EstadoSesion.reiniciar()
        // A missing diagnostic credential leaves the stored one untouched instead of clearing it.
        if (credencialDiagnostico != null) config.credencialDiagnostico = credencialDiagnostico
        config.tokenPunto = token
        config.nombrePunto = nombre
        config.rolPunto = rol
        config.puntoId = puntoId
        // The payment cursor and the seen list are cleared so the new point starts reading
        // payments from the beginning instead of skipping them.
        config.cursorPagos = null
        config.pagosVistos = ""
        // El vencimiento lo da el servidor; si no se puede leer queda en 0.
        config.venceEnPunto = vence
            ?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrDefault(0L) } ?: 0L
        config.mensajeSalida = null
    }

    /** Tras entrar: estado fresco y a cargar. */
    internal fun sesionAbierta(cuentaNueva: CuentaResumen? = null, sinPuntosYa: Boolean = false) {
        // Roles are read first, because the steps that load data below depend on the role just
        // stored.
        leerRoles()
        mensajeSalida = null
        suspendido = false
        venceEn = config.venceEnPunto
        cuenta = cuentaNueva
        puntos = emptyList()
        negociosVendedor = emptyList()
        nombreVendedor = null
        // Passing true marks the points as already loaded, for a new account that is known to have
        // none.
        puntosCargados = sinPuntosYa
        errorPuntos = null
        programarVencimiento()
        refrescar()
        cargarYo()
        cargarPuntos()
    }

    /** Consulta en el servidor una cédula o NIT. */
    fun consultarDocumento(texto: String, alTerminar: (String?) -> Unit) {
        val limpio = texto.filter(Char::isDigit)
        // Only digits count, so "1.234.567-8" becomes 12345678 (8 digits); fewer than 5 or more
        // than 15 are rejected before any request.
        if (limpio.length !in 5..15) {
            error = "Escriba la cédula o el NIT, solo números."
            return
        }
        consultando = true
        error = null
        viewModelScope.launch {
            val estado = try {
                val e = withContext(Dispatchers.IO) { ConsultarDocumentoRequest(this@MainViewModel, limpio)() }
                // The document is remembered only after the server answers, so a failed lookup
                // never feeds the registration.
                documentoRegistro = limpio
                e
            } catch (e: Exception) {
                error = if (e is ApiObberix.ErrorApi) {
                    if (e.codigo == 429) {
                        "Demasiados intentos. Espere 10 minutos."
                    } else {
                        "La cédula o NIT no es válida."
                    }
                } else {
                    "No hay conexión con el servidor. Revise el internet."
                }
                null
            }
            consultando = false
            alTerminar(estado)
        }
    }

    /** Trae la política de privacidad y los términos (una sola vez, salvo que se fuerce). */
    fun cargarPolitica(forzar: Boolean = false) {
        // A load already in progress is never doubled, even when forcing.
        if (cargandoPolitica || (politica != null && terminos != null && !forzar)) return
        if (forzar) {
            politica = null
            terminos = null
            // Forcing a reload also clears both acceptances, so the user must accept again the
            // text that gets shown.
            formRegistro["acepta"] = ""
            formRegistro["aceptaTerminos"] = ""
        }
        cargandoPolitica = true
        errorPolitica = false
        viewModelScope.launch {
            try {
                val (aviso, res) = withContext(Dispatchers.IO) { pedirPolitica() }
                politica = aviso
                terminos = res
            } catch (e: Exception) {
                errorPolitica = true
                // Both texts are cleared on failure, so a partial pair is never shown as loaded
                // and the next call tries again.
                politica = null
                terminos = null
            }
            cargandoPolitica = false
        }
    }

    // ===== Términos del servicio =============================================

    /**
     * Baja los términos del servicio. Si falla, queda el aviso en errorTerminos.
     */
    fun cargarTerminos() {
        // Skips the request when the terms are already loaded or a load is flagged as running.
        if (terminos != null || cargandoPolitica) return
        viewModelScope.launch {
            // Any failure while fetching leaves terminos null, and that null is what sets the
            // error message below.
            terminos = try {
                withContext(Dispatchers.IO) { cargarTerminosDatos() }
            } catch (e: Exception) {
                null
            }
            if (terminos == null) {
                errorTerminos = "No se pudieron cargar los t\u00e9rminos. Revise el internet."
            }
        }
    }

    /** “Ahora no”: deja los términos para después. */
    fun posponerTerminos() {
        terminosPospuestos = true
        errorTerminos = null
    }

    /** Registra la aceptación de los términos de este negocio, con su token. */
    fun aceptarTerminos() {
        val t = terminos ?: return
        val token = config.tokenPunto ?: return
        // Guards against a double tap sending the acceptance twice while one request is still
        // running.
        if (aceptandoTerminos) return
        aceptandoTerminos = true
        errorTerminos = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { AceptarTerminos(this@MainViewModel, token, t).ejecutar() }
                // Only the pending-terms flag changes; a null account stays null.
                cuenta = cuenta?.copy(terminosPendientes = false)
            } catch (e: ApiObberix.ErrorApi) {
                // Outdated terms are dropped and fetched again, so the next acceptance is sent
                // with the current text rather than the rejected one.
                if (e.error == "terminos_desactualizados") {
                    terminos = null
                    cargarTerminos() // se cargan de nuevo antes de pedir otra vez
                }
                errorTerminos = if (e.error == "terminos_desactualizados") {
                    "Los t\u00e9rminos cambiaron. L\u00e9alos de nuevo y acepte."
                } else "No se pudo guardar (${e.codigo}). Intente de nuevo."
            } catch (e: Exception) {
                errorTerminos = "No hay conexi\u00f3n con el servidor. Revise el internet."
            }
            // Cleared on every path, including errors, so the user can try to accept again.
            aceptandoTerminos = false
        }
    }

    // ===== Registro del negocio ==============================================

    /**
     * Crea la cuenta con lo escrito en la pantalla. Hacen falta la política de datos
     * y los términos ya cargados.
     */
    fun registrarse(datos: JSONObject, foto: ByteArray?, alTerminar: (Boolean) -> Unit) {
        // Both documents must already be loaded, because they are sent along with the registration
        // data.
        val pol = politica ?: run {
            error = "Cargue la pol\u00edtica de datos antes de registrarse."
            return
        }
        val term = terminos ?: run {
            error = "Cargue los t\u00e9rminos del servicio antes de registrarse."
            return
        }
        // A registration already in progress ignores further calls, and in that case alTerminar is
        // never called.
        if (registrando) return
        registrando = true
        error = null
        viewModelScope.launch {
            registrarse(datos, pol, term, foto) { ok -> alTerminar(ok) }
        }
    }

    // ===== Entrada con la cuenta ==============================================

    /**
     * Ingreso con la cédula o NIT y la contraseña. alTerminar recibe true si entró.
     * [cerrarSesion] es la sesión que se cierra para dejar espacio si el cupo está lleno.
     */
    fun iniciarSesion(
        documento: String,
        clave: String,
        puntoId: Long? = null,
        cerrarSesion: Long? = null,
        alTerminar: (Boolean) -> Unit
    ) {
        // Only digits are kept, so dots, dashes or spaces in a cédula or NIT are ignored; 5 to 15
        // digits are required, e.g. "1.023.456-7" becomes "10234567".
        val doc = documento.filter { it.isDigit() }
        if (doc.length !in 5..15 || clave.isEmpty()) {
            error = "Escriba su c\u00e9dula o NIT y su contrase\u00f1a."
            return
        }
        iniciandoSesion = true
        error = null
        errorCodigo = null
        // Closable sessions from an earlier attempt are cleared so a stale list is not shown after
        // a new login.
        cerrables = emptyList()
        viewModelScope.launch {
            var exito = false
            var activ: ApiObberix.Activacion? = null
            try {
                val a = withContext(Dispatchers.IO) { iniciarSesion(doc, clave, puntoId, cerrarSesion) }
                activ = a
                guardarNegocio(
                    token = a.token,
                    rol = "dueno",
                    puntoId = a.puntoId ?: 0L,
                    nombre = a.puntoNombre,
                    vence = a.venceEn,
                    credencialDiagnostico = a.credencialDiagnostico
                )
                negociosParaEscoger = emptyList()
                exito = true
            } catch (e: ApiObberix.ErrorApi) {
                errorCodigo = e.error
                // A cupo_lleno error counts as a full quota only when its body carries sessions to
                // close; otherwise it falls through to the later cupo_lleno branch and shows the
                // server's message.
                val lista = if (e.error == "cupo_lleno") ApiObberix.SesionCerrable.deError(e.cuerpo) else emptyList()
                when {
                    lista.isNotEmpty() -> {
                        // Cupo lleno: se guardan las sesiones que se pueden cerrar.
                        cerrables = lista
                        cupoCerrables = e.cuerpo.optInt("cupo")
                        // Remembers which business the closable sessions belong to, so a retry
                        // that closes one can ask for the same business.
                        puntoCerrables = puntoId
                    }
                    e.error == "demasiados_intentos" -> error = "Demasiados intentos. Espere 10 minutos."
                    e.error == "cuenta_bloqueada" -> error = "Demasiados intentos fallidos. Espere 15 minutos o escr\u00edbanos por WhatsApp."
                    e.error == "datos_incorrectos" -> error = "La c\u00e9dula o la contrase\u00f1a no coinciden."
                    e.error == "sin_negocio" -> error = "Su cuenta no tiene negocios activos. Escr\u00edbanos por WhatsApp."
                    e.error == "varios_negocios" -> {
                        val lista = e.cuerpo.optJSONArray("negocios")
                        // A missing "negocios" array gives an empty choice list; the !! runs only
                        // when the range is not empty, so lista is not null there.
                        negociosParaEscoger = (0 until (lista?.length() ?: 0)).map { i ->
                            val o = lista!!.getJSONObject(i)
                            o.getLong("id") to o.getString("nombre")
                        }
                    }
                    e.error == "cupo_lleno" -> {
                        // Sin lista de sesiones: se muestra la razón del servidor.
                        val razon = e.cuerpo.optString("mensaje")
                        error = if (razon.isNotBlank()) razon else
                            "Su cuenta ya tiene abiertos todos los celulares permitidos. Cierre uno o escr\u00edbanos por WhatsApp."
                    }
                    else -> error = "El servidor respondi\u00f3 con un error (${e.codigo})."
                }
            } catch (e: Exception) {
                error = "No hay conexi\u00f3n con el servidor. Revise el internet."
            }
            iniciandoSesion = false
            // sesionAbierta runs after the busy flag is cleared and before alTerminar, only on
            // success, so the caller sees the account already updated.
            if (exito) {
                sesionAbierta(activ?.cuenta, activ?.sinPuntos == true)
            }
            alTerminar(exito)
        }
    }

    /** Activación obtenida al recuperar la clave; entrarRecuperado() abre la sesión con ella. */
    internal var recuperada: ApiObberix.Activacion? = null

    private var vencimientoJob: Job? = null

    internal var versionFotoPunto = -1
    internal var versionFotoCuenta = -1

    /* -------------------------- Recuperar contraseña -------------------------- */

    fun recuperarClave(
        documento: String,
        codigo: String,
        nueva: String,
        repetida: String,
        abrirAhora: Boolean,
        alTerminar: (Boolean) -> Unit
    ) {
        // Punctuation and spaces are dropped first, so "1.234.567" counts as seven digits for the
        // 5..15 check.
        val doc = documento.filter(Char::isDigit)
        if (doc.length !in 5..15 || codigo.isBlank()) {
            error = "Escriba su cédula o NIT y el código."
            return
        }
        if (nueva != repetida) {
            error = "Las dos contraseñas nuevas no coinciden."
            return
        }
        // Set before launching so the form shows the saving state from the first frame.
        guardandoClave = true
        error = null
        viewModelScope.launch { recuperarClaveSuspend(doc, codigo, nueva, abrirAhora, alTerminar) }
    }

    /** Abre la sesión con la activación recuperada; la borra antes de abrir. */
    fun entrarRecuperado(): Boolean {
        val activacion = recuperada ?: return false
        // Cleared before opening the session so the same recovered activation can never open a
        // second one.
        recuperada = null
        // A missing puntoId is stored as 0, which leerRoles reads as an owner without a main
        // point.
        guardarNegocio(activacion.token, "dueno", activacion.puntoId ?: 0L, activacion.puntoNombre, activacion.venceEn, activacion.credencialDiagnostico)
        sesionAbierta(activacion.cuenta, activacion.sinPuntos)
        return true
    }

    fun escribirClave(campo: FormularioClave.Campo, valor: String) {
        // Input is capped at 64 characters, the same upper limit the server reports for
        // clave_invalida.
        val recortado = valor.take(64)
        when (campo) {
            FormularioClave.Campo.ACTUAL -> claveActual = recortado
            FormularioClave.Campo.NUEVA -> claveNueva = recortado
            FormularioClave.Campo.REPETIDA -> claveRepetida = recortado
            FormularioClave.Campo.GENERAL -> Unit
        }
        // Editing a field drops that field's error and the general one, but keeps errors on the
        // other fields.
        erroresClave = erroresClave - campo - FormularioClave.Campo.GENERAL
        claveCambiada = null
    }

    fun limpiarFormularioClave() {
        claveActual = ""
        claveNueva = ""
        claveRepetida = ""
        erroresClave = emptyMap()
        claveCambiada = null
    }

    /** Cambia la contraseña de la app con el token del punto. */
    fun cambiarClave() {
        val token = config.tokenPunto ?: return
        // Prevents a second request while one is in flight; the flag is cleared only when the
        // launched coroutine finishes.
        if (guardandoClave) return
        val errores = FormularioClave.revisar(claveActual, claveNueva, claveRepetida)
        if (errores.isNotEmpty()) {
            erroresClave = errores
            return
        }

        guardandoClave = true
        erroresClave = emptyMap()
        claveCambiada = null
        val actual = claveActual
        val nueva = claveNueva

        viewModelScope.launch {
            try {
                // The three fields are cleared only after the server accepts; on failure the typed
                // values stay so the user can correct and retry.
                val cerradas = withContext(Dispatchers.IO) { cambiarClaveCerradas(token, actual, nueva) }
                claveActual = ""
                claveNueva = ""
                claveRepetida = ""
                claveCambiada = cerradas
            } catch (e: ApiObberix.ErrorApi) {
                // A 401 normally means the session token is no longer valid and goes to the
                // general handler, but a 401 for a wrong current password belongs to the form and
                // is shown on its field instead.
                if (e.codigo == 401 && e.error != "clave_actual_incorrecta") manejarError(e)
                else erroresClave = mapOf(FormularioClave.deServidor(e.error, e.codigo))
            } catch (e: Exception) {
                erroresClave = mapOf(FormularioClave.Campo.GENERAL to "No hay conexión con el servidor. No se cambió nada; intente de nuevo.")
            }
            // Reset after every outcome, including network failure; otherwise cambiarClave returns
            // early on the guard forever.
            guardandoClave = false
        }
    }

    internal fun textoErrorClave(api: ApiObberix.ErrorApi): String = when (api.error) {
        "demasiados_intentos" -> "Demasiados intentos. Espere unos minutos."
        "cuenta_bloqueada" -> "Demasiados intentos fallidos. Espere 15 minutos."
        "clave_repetida" -> "Ya usó esa contraseña. Elija una diferente de las cinco más recientes."
        "codigo_invalido" -> "El código no es válido, ya se usó o venció. Pida uno nuevo con ¿Olvidó su contraseña?"
        "clave_invalida" -> "La contraseña debe tener entre 6 y 64 caracteres."
        "clave_debil" -> "Esa contraseña es muy fácil de adivinar. Use otra (no 123456 ni su cédula)."
        "clave_panel" -> "Esa es la contraseña del panel. Elija otra para la app."
        "clave_actual_incorrecta" -> "La contraseña actual no es correcta."
        else -> "El servidor respondió con un error (${api.codigo})."
    }

    fun cerrarSesion() {
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { CerrarSesionRequest(this@MainViewModel, token)() }
            } catch (e: Exception) {
                // Aunque falle el cierre en el servidor, la sesión se cierra igual en el equipo.
            }
            // Runs after the remote attempt whether it succeeded or threw.
            cerrarSesionLocal(mensaje = null)
        }
    }

    internal fun cerrarSesionLocal(mensaje: String?, conservarLlave: Boolean = false) {
        // Stored credentials are dropped before the services are stopped, so nothing restarted by
        // those services can find a token.
        config.olvidarPunto(mensaje, conservarLlave)
        PagoService.detener(getApplication())
        ComprobarAcceso.cancelar(getApplication())
        // El vigilante se para junto con los demás trabajos de la sesión.
        VigilanteServicio.cancelar(getApplication())
        limpiarPantallaSesion(mensaje)
    }

    /** Vacía todo el estado de pantalla de la sesión para que la siguiente no arranque con
     *  datos de la anterior. */
    internal fun limpiarPantallaSesion(mensaje: String?) {
        // A pending expiry job from the old session would otherwise close the next one.
        vencimientoJob?.cancel()
        accesoPorConfirmar = false
        // Sólo importa si hay una llave guardada para volver a entrar.
        puedeVolverAEntrar = config.llaveVendedor != null
        mensajeSalida = mensaje
        venceEn = 0L
        nequi = null
        datosNegocio = emptyMap()
        vendedores = emptyList()
        puntos = emptyList()
        negociosVendedor = emptyList()
        nombreVendedor = null
        puntosCargados = false
        errorPuntos = null
        ventanaPunto = null
        erroresPunto = emptyMap()
        ventanaVendedor = false
        errorVendedor = null
        codigoVendedor = null
        pagoAbierto = null
        filtroPunto = null
        mesInicio = null
        cobro = null
        qrNegocios = null
        visorQr = null
        subidaQr = null
        elegirQrDe = null
        pagosHoy = emptyList()
        pagosDia = emptyList()
        diasMes = emptyList()
        fotoPunto = null
        // -1 marks that no photo version has been loaded, so the next load is never skipped as
        // already current.
        versionFotoPunto = -1
        cuenta = null
        fotoCuenta = null
        versionFotoCuenta = -1
        pagosRango = emptyList()
        rangoConsultado = false
        errorRango = null
        // The date is taken in ZONA, not the device zone, so "today" matches the server's day.
        rango = Rango.hoy(hoy())
        pestana = Pestana.HOY
        busqueda = ""
        restablecerPg()
        pagosMm = null
        prevMm = null
        reporteMm = null
        diaSelMm = null
        perfil = null
        miPlan = null
        errorPlan = null
        fotosNegocios.clear()
        versionesFotos.clear()
        exportacion = null
        borrarReportes()
        limpiarFormularioClave()
        // Roles are re-read last so the screen state matches the now-cleared configuration.
        leerRoles()
    }

    /** Borra el aviso de salida guardado y el de pantalla. */
    fun limpiarMensajeSalida() {
        config.mensajeSalida = null
        mensajeSalida = null
    }

    /* ------------------------- Vigilancia de acceso (punto) ------------------------- */

    /**
     * Si el acceso sigue activo y no venció por hora, sólo vuelve a programar el vencimiento;
     * si no, lo revisa con el token del punto.
     */
    fun revisarVencimiento() {
        if (!config.esPunto) return
        // Only when the stored expiry time has not passed and the shared state says active is the
        // server call skipped; either condition failing triggers a remote check.
        if (!DecisionAcceso.porHora(config.venceEnPunto, System.currentTimeMillis()) &&
            EstadoSesion.acceso.value == EstadoAcceso.Activo
        ) {
            programarVencimiento()
            return
        }
        val token = config.tokenPunto ?: return
        viewModelScope.launch { revisarVencimiento(token) }
    }

    /** Vuelve a entrar con la llave guardada, si la hay. */
    fun volverAEntrar(alTerminar: (Boolean) -> Unit) {
        val codigo = config.llaveVendedor ?: return
        activar(codigo, alTerminar)
    }

    /** Programa el cierre de la sesión al vencer el acceso del punto; cancela el anterior. */
    internal fun programarVencimiento() {
        // Cancelled first so only one expiry job exists, even when the function returns without
        // scheduling.
        vencimientoJob?.cancel()
        val venceEn = config.venceEnPunto
        // A non-positive expiry means none is known; no job is scheduled.
        if (!config.esPunto || venceEn <= 0L) return
        vencimientoJob = viewModelScope.launch { programarVencimientoSuspend(venceEn) }
    }

    internal fun leerRoles() {
        activada = config.activada
        esPunto = config.esPunto
        esDueno = config.esDueno
        esReceptor = config.esReceptor
        nombrePunto = config.nombrePunto
        // An owner with puntoId 0 has no main point.
        sinPrincipal = config.esDueno && config.puntoId == 0L
        // Non-owners cannot stay on owner-only tabs, so they are sent back to HOY.
        if (!esDueno) pestana = Pestana.HOY
    }

    /* ------------------------- Información del negocio ------------------------- */

    fun cargarYo() {
        val token = config.tokenPunto ?: return
        viewModelScope.launch { CargarYo(token, this@MainViewModel)() }
    }

    // La foto de la cuenta se guarda en memoria junto con su fotoVersion: al
    // cambiar la versi\u00f3n se vuelve a descargar; -1 indica que no hay foto.
    internal suspend fun cargarFotoCuenta(token: String, resumen: CuentaResumen) {
        // Clearing the photo and setting the version to -1 makes a later resumen with tieneFoto
        // true download again, whatever its fotoVersion.
        if (!resumen.tieneFoto) { fotoCuenta = null; versionFotoCuenta = -1; return }
        // Skipped only when the same fotoVersion is already held with bytes in memory; a cached
        // version without bytes, such as after a failed download, triggers another request.
        if (resumen.fotoVersion == versionFotoCuenta && fotoCuenta != null) return
        try {
            val bytes = withContext(Dispatchers.IO) { api.fotoCuenta(token, resumen.fotoVersion) }
            // The token is compared again after the IO call, so a photo that arrives after the
            // point token has changed is dropped instead of being shown for the new session.
            if (bytes != null && token == config.tokenPunto) {
                fotoCuenta = bytes
                versionFotoCuenta = resumen.fotoVersion
            }
        } catch (_: Exception) {
            // si la descarga falla se sigue sin foto
        }
    }

    /** Tras cambiar la cuenta, refresca lo que le concierne. */
    fun cuentaCambio() {
        cargarYo()
        // The profile is reloaded only if one was loaded before.
        if (perfil != null) cargarPerfil() // recarga negocios y sus fotos
    }

    /** Recarga el servicio. */
    fun cargarServicio() {
        val token = config.tokenPunto ?: return
        cargarServicio(token)
    }

    fun cargarPerfil() {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        cargandoPerfil = true
        errorPerfil = null
        viewModelScope.launch {
            try {
                val nuevo =
                    withContext(Dispatchers.IO) { cargarPerfil(token) }
                perfil = nuevo
                // Se sincroniza la cuenta local con los datos del cliente del
                // perfil y despu\u00e9s se recarga su foto.
                val baseCuenta = cuenta ?: CuentaResumen(
                    idCliente = nuevo.cliente.idCliente,
                    nombre = nuevo.cliente.nombre,
                    tieneFoto = false,
                    fotoVersion = 0
                )
                // copy keeps any fields of the existing cuenta that the profile does not carry,
                // while replacing the ones listed.
                val resumenNuevo = baseCuenta.copy(
                    idCliente = nuevo.cliente.idCliente,
                    nombre = nuevo.cliente.nombre,
                    tieneFoto = nuevo.cliente.tieneFoto,
                    fotoVersion = nuevo.cliente.fotoVersion,
                    telefono = nuevo.cliente.telefono,
                    correo = nuevo.cliente.correo
                )
                cuenta = resumenNuevo
                // Runs after cuenta is assigned, so the photo check compares against the
                // fotoVersion just received from the profile.
                cuenta?.let { cargarFotoCuenta(token, it) }
                nuevo.negocios.forEach { n ->
                    cargarFotoNegocio(token, n.id, n.tieneFoto, n.fotoVersion)
                }
            } catch (e: Exception) {
                errorPerfil = "No se pudieron cargar los datos. Revise el internet y toque Reintentar."
                manejarError(e, true)
            }
            // Reached on both success and failure, because the catch does not return.
            cargandoPerfil = false
        }
    }

    fun cargarPlan() {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        errorPlan = null
        viewModelScope.launch {
            try {
                miPlan = withContext(Dispatchers.IO) { cargarPlan(token) }
            } catch (e: Exception) {
                errorPlan = "No se pudo cargar su plan. Revise el internet y toque Reintentar."
                manejarError(e, true)
            }
        }
    }

    /** Consulta el efecto de cambiar al plan indicado. */
    fun verEfectoPlan(planId: String, alTerminar: (EfectoPlan?) -> Unit) {
        val token = config.tokenPunto ?: return
        // enviandoPlan blocks a second request while one is running; in that case alTerminar is
        // never called.
        if (!config.esDueno || enviandoPlan) return
        enviandoPlan = true
        errorSolicitudPlan = null
        viewModelScope.launch {
            var efecto: EfectoPlan? = null
            try {
                efecto = withContext(Dispatchers.IO) { EfectoPlanRequest(this@MainViewModel, token, planId)() }
            } catch (e: Exception) {
                // si el plan pedido ya es el actual, se avisa con un mensaje propio
                errorSolicitudPlan = if (e is ApiObberix.ErrorApi && e.error == "mismo_plan")
                    "Ese ya es su plan."
                else
                    "No se pudo revisar el cambio. Revise el internet e intente de nuevo."
                manejarError(e, true)
            }
            // The flag is cleared before the callback, so the callback can start another plan
            // request.
            enviandoPlan = false
            // Receives null when the query failed; errorSolicitudPlan then holds the message.
            alTerminar(efecto)
        }
    }

    /** Env\u00eda la solicitud de cambio al plan indicado. */
    fun cambiarPlan(planId: String, alTerminar: (Boolean) -> Unit = {}) =
        enviarSolicitudPlan(alTerminar) { api.cambiarPlan(it, planId) }

    /** Retira la solicitud de cambio de plan pendiente. */
    fun retirarSolicitudPlan(alTerminar: (Boolean) -> Unit = {}) =
        enviarSolicitudPlan(alTerminar) { api.retirarSolicitudPlan(it) }

    fun yaPague(alTerminar: (String) -> Unit) {
        val token = config.tokenPunto ?: return
        // enviandoPlan blocks a second notice while one is in flight; only the owner may send it.
        if (!config.esDueno || enviandoPlan) return
        enviandoPlan = true
        viewModelScope.launch {
            val mensaje = try {
                val resp = withContext(Dispatchers.IO) { YaPagueRequest(this@MainViewModel, token)() }
                miPlan = resp
                cobro = resp.cobro
                "Listo: le avisamos a ObbeRix. Lo confirma en el día."
            } catch (e: ApiObberix.ErrorApi) {
                manejarError(e, true)
                // A 409 means the notice was already sent, so it gets its own message instead of
                // the generic failure.
                if (e.codigo == 409) "Ya nos había avisado: ObbeRix lo está revisando."
                else "No se pudo avisar. Intente de nuevo."
            } catch (e: Exception) {
                "No hay conexión con el servidor. Intente de nuevo."
            }
            // Reset on every path, success or failure, so the button is usable again before the
            // service reload.
            enviandoPlan = false
            cargarServicio()
            alTerminar(mensaje)
        }
    }

    fun cargarQr() {
        val token = config.tokenPunto ?: return
        if (!conRed) return
        viewModelScope.launch { cargarQr(token) }
    }

    fun qrNegocio(id: Long): QrNegocio? = qrNegocios?.firstOrNull { it.id == id }

    fun abrirQr(id: Long?) {
        val negocios = qrNegocios ?: return
        if (id == null) {
            // With no id, the viewer opens over every business that already has at least one QR;
            // nothing opens if none do.
            val ids = negocios.filter { it.qr.isNotEmpty() }.map { it.id }
            if (ids.isNotEmpty()) visorQr = VisorQr(ids)
            return
        }
        val negocio = qrNegocio(id) ?: return
        when {
            negocio.qr.isNotEmpty() -> visorQr = VisorQr(listOf(id))
            !config.esDueno -> {} // el cliente no sube QR
            // With exactly one account missing a QR, the upload starts directly; with several, the
            // picker opens through elegirQrDe.
            negocio.sinQr.size == 1 -> subirQr(id, negocio.sinQr[0].first)
            else -> elegirQrDe = id
        }
    }

    fun cerrarElegirQr() { elegirQrDe = null }

    fun verQr(indice: Int) {
        visorQr = visorQr?.copy(indice = indice)
    }

    fun pantallaCompletaQr(si: Boolean) {
        visorQr = visorQr?.copy(pantallaCompleta = si)
    }

    fun cerrarVisorQr() { visorQr = null }

    fun subirQr(puntoId: Long, ruta: String) {
        elegirQrDe = null
        val negocio = qrNegocio(puntoId)
        // The bank is looked up first among existing QRs, then among accounts without a QR, then
        // among the point's active banks; with no match, no upload opens.
        val banco = negocio?.qr?.firstOrNull { it.ruta == ruta }?.banco
            ?: negocio?.sinQr?.firstOrNull { it.first == ruta }?.second
            ?: puntos.firstOrNull { it.id == puntoId }
                ?.bancos?.activos?.firstOrNull { it.ruta == ruta }?.banco
        ?: return
        subidaQr = SubidaQr(puntoId, ruta, banco)
    }

    fun cerrarSubidaQr() {
        // An upload that is being saved cannot be closed.
        if (subidaQr?.guardando == true) return
        subidaQr = null
    }

    fun leerImagenQr(uri: Uri) {
        val sub = subidaQr ?: return
        subidaQr = sub.copy(estado = "leyendo", mensaje = null)
        viewModelScope.launch {
            val img = withContext(Dispatchers.Default) { leerImagenQrResultado(uri) }
            // The user may have closed the upload while the image was being decoded; in that case
            // the result is dropped instead of reopening the dialog.
            val actual = subidaQr ?: return@launch
            subidaQr = when {
                img == null -> actual.copy(estado = "inicio", mensaje = TEXTOS_QR["imagen"])
                img.texto == null -> actual.copy(
                    estado = "inicio",
                    mensaje = TEXTOS_QR["sin_qr"],
                )
                else -> {
                    val datos = QrBreB.leer(img.texto)
                    // La validación falló pero el texto empieza como un QR EMV ("000201"):
                    // se reporta como QR no leído.
                    val esQrAjenoABreB = datos.error == "no_es_breb"
                    val fallóValidacion = esQrAjenoABreB ||
                        datos.error == "qr_invalido"
                    // An EMV-shaped text that fails Bre-B validation goes to reportarQrNoLeido
                    // instead of showing an error message; other texts fall through to the
                    // TEXTOS_QR message below.
                    if (fallóValidacion && img.texto.startsWith("000201")) {
                        reportarQrNoLeido(actual, img.texto)
                        return@launch
                    }
                    if (datos.error != null) actual.copy(
                        estado = "inicio",
                        mensaje = TEXTOS_QR[datos.error],
                    ) else actual.copy(
                        estado = "leido",
                        mensaje = null,
                        texto = img.texto,
                        llave = datos.llave,
                        titular = datos.titular,
                        miniatura = img.miniatura,
                    )
                }
            }
            // Only a direct upload (subirQrDirecto) saves on its own after a successful read; a
            // normal upload waits for the user to confirm.
            if (subidaQr?.estado == "leido" && subidaQr?.directo == true) guardarQr { avisoCobro = it }
        }
    }

    /** Abre la subida de la cuenta y apenas entra una imagen, la lee y la guarda:
     *  fotografiar el QR y confirmar en un solo paso. */
    fun subirQrDirecto(puntoId: Long, ruta: String, uri: Uri) {
        subirQr(puntoId, ruta)
        // If subirQr found no bank for the route, subidaQr stays null and the image is not read.
        subidaQr = subidaQr?.copy(directo = true) ?: return
        leerImagenQr(uri)
    }

    var avisoCobro by mutableStateOf<String?>(null)

    fun limpiarAvisoCobro() { avisoCobro = null }

    var cobrandoNegocio by mutableStateOf<Long?>(null)

    var pagoCobro by mutableStateOf<Pago?>(null)
        private set

    fun cerrarPagoCobro() { pagoCobro = null }

    /** Avisa al servidor de un QR que no se pudo leer y deja la subida en el paso que toca. */
    private suspend fun reportarQrNoLeido(qr: SubidaQr, motivo: String) {
        // Without a token nothing is sent and the upload stays as it is.
        val token = config.tokenPunto ?: return

        try {
            withContext(Dispatchers.IO) {
                api.guardarQr(token, qr.puntoId, qr.banco, qr.ruta, motivo, false)
            }
            cargarQr()
            subidaQr = null
        } catch (e: ApiObberix.ErrorApi) {
            if (e.codigo == 401) manejarError(e)
            // A body with "caso" means the server recorded the report, so the step becomes
            // "reportado". A blank "cuando" is treated as no notice.
            subidaQr = if (e.cuerpo.has("caso")) {
                qr.copy(
                    estado = "reportado", mensaje = null,
                    cuando = e.cuerpo.optJSONObject("horario")
                        ?.optString("cuando")?.takeIf { it.isNotBlank() }
                )
            } else {
                qr.copy(
                    estado = "inicio",
                    mensaje = TEXTOS_QR[e.error]
                        ?: "No se pudo revisar el QR. Intente de nuevo."
                )
            }
        } catch (e: Exception) {
            subidaQr = qr.copy(
                estado = "inicio",
                mensaje = "No hay conexión con el servidor. Intente de nuevo."
            )
        }
    }

    /**
     * Guarda en el servidor el QR en subida.
     * `alTerminar` recibe el mensaje resultante.
     */
    fun guardarQr(confirmar: Boolean = false, alTerminar: (String) -> Unit = {}) {
        val qr = subidaQr ?: return
        val texto = qr.texto ?: return
        val token = config.tokenPunto ?: return
        // Ignore taps while a save is in flight, so the same QR is not sent twice.
        if (qr.guardando) return

        // Clear any earlier duplicate notice before each attempt, including a confirmed retry.
        subidaQr = qr.copy(guardando = true, repetida = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.guardarQr(token, qr.puntoId, qr.banco, qr.ruta, texto, confirmar)
                }
                subidaQr = null
                cargarQr()
                alTerminar("QR guardado")
            } catch (e: ApiObberix.ErrorApi) {
                // Reread the current state because it may have changed while the request ran, for
                // example through noGuardarRepetida; fall back to the captured copy if it is now
                // null.
                val actual = subidaQr ?: qr
                // A duplicate key keeps the step and shows the bank name, so the user can cancel
                // or call again with confirmar = true.
                subidaQr = if (e.error == "llave_repetida") {
                    actual.copy(
                        guardando = false,
                        repetida = QrBreB.nombreBanco(
                            e.cuerpo.optString("banco"), e.cuerpo.optString("nombre")
                        )
                    )
                } else if (TEXTOS_QR[e.error] != null) {
                    // Known error codes send the upload back to the start step with their message.
                    actual.copy(
                        estado = "inicio",
                        mensaje = TEXTOS_QR[e.error],
                        guardando = false
                    )
                } else {
                    // Unknown errors keep the current step and report only through the callback.
                    actual.copy(guardando = false).also {
                        alTerminar("No se pudo guardar el QR.")
                    }
                }
                // 401 handling runs after the upload state is updated.
                if (e.codigo == 401) manejarError(e)
            } catch (e: Exception) {
                val actual = subidaQr ?: qr
                subidaQr = actual.copy(guardando = false)
                alTerminar("No hay conexión con el servidor. El QR no se guardó.")
            }
        }
    }

    /** Descarta el aviso de QR repetido. */
    fun noGuardarRepetida() {
        subidaQr = subidaQr?.copy(repetida = null)
    }

    /** alTerminar recibe el mensaje resultante. */
    fun quitarQr(alTerminar: (String) -> Unit) {
        val qr = subidaQr ?: return
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            val texto = try {
                withContext(Dispatchers.IO) {
                    quitarQrSuspend(token, qr)
                }
                subidaQr = null
                cargarQr()
                "QR quitado"
            } catch (e: Exception) {
                // Every failure, including API errors, goes to manejarError, and the upload is
                // kept.
                manejarError(e, true)
                "No se pudo quitar el QR."
            }
            alTerminar(texto)
        }
    }

    /**
     * Caché de las fotos de negocios; la versión de cada una se guarda en versionesFotos
     * para no volver a descargarla mientras no cambie.
     */
    val fotosNegocios: SnapshotStateMap<Long, ByteArray> = mutableStateMapOf()
    private val versionesFotos = mutableMapOf<Long, Int>()

    /** Manda una solicitud de plan y avisa si quedó despachada. */
    private fun enviarSolicitudPlan(
        alTerminar: (Boolean) -> Unit,
        llamada: (String) -> MiPlan,
    ) {
        val token = config.tokenPunto ?: return
        // The enviandoPlan flag drops a second request while one is in flight; it is reset after
        // the request ends, whether it succeeded or failed.
        if (!config.esDueno || enviandoPlan) return
        enviandoPlan = true
        errorSolicitudPlan = null
        viewModelScope.launch {
            var ok = true
            try {
                val plan = withContext(Dispatchers.IO) { llamada(token) }
                miPlan = plan
            } catch (e: Exception) {
                ok = false
                // Only the "mismo_plan" error gets its own text; any other API or network error
                // falls back to the generic connection message.
                errorSolicitudPlan = if (e is ApiObberix.ErrorApi && e.error == "mismo_plan") {
                    "Ese ya es su plan."
                } else {
                    "No se pudo enviar. Revise el internet e intente de nuevo."
                }
                // Runs silently so the list-level connection notice is not shown; a suspended
                // service or a 401 for a point still takes effect.
                manejarError(e, silencioso = true)
            }
            enviandoPlan = false
            alTerminar(ok)
        }
    }

    /**
     * Descarga la foto de un negocio a la caché si falta o cambió su versión; si el negocio
     * no tiene foto, la quita de la caché.
     */
    internal fun cargarFotoNegocio(token: String, id: Long, tieneFoto: Boolean, version: Int) {
        if (!tieneFoto) {
            fotosNegocios.remove(id)
            versionesFotos.remove(id)
            return
        }
        // Skips the download only when the cached version matches and the bytes are still in the
        // map; if either is missing, the photo is fetched again.
        if (versionesFotos[id] == version && id in fotosNegocios) return
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { fotoNegocio(token, id, version) }
                // A null download leaves the cache and version untouched, so the next call with
                // the same version tries again.
                if (bytes != null) {
                    fotosNegocios[id] = bytes
                    versionesFotos[id] = version
                }
            } catch (_: Exception) {
                // Los errores se ignoran en silencio.
            }
        }
    }

    /** Sube la foto nueva de un negocio y avisa con el mensaje de error, o null si salió bien. */
    fun cambiarFotoNegocio(id: Long, jpeg: ByteArray, alTerminar: (String?) -> Unit) {
        val token = config.tokenPunto ?: return
        // One business upload at a time: the id being uploaded is stored here, and calls made
        // while it is set are ignored without calling alTerminar.
        if (subiendoFotoNegocio != null) return
        subiendoFotoNegocio = id
        viewModelScope.launch {
            val error = try {
                val version = withContext(Dispatchers.IO) { cambiarFotoNegocioVersion(token, id, jpeg) }
                // The uploaded bytes go straight into the cache under the new version, so
                // cargarFotoNegocio will not download them again.
                fotosNegocios[id] = jpeg
                versionesFotos[id] = version
                // When the business is the current point, its own photo and version are updated
                // too, keeping both views in step.
                if (id == config.puntoId) {
                    fotoPunto = jpeg
                    versionFotoPunto = version
                }
                perfil = perfil?.copy(
                    negocios = perfil!!.negocios.map {
                        if (it.id == id) it.copy(tieneFoto = true, fotoVersion = version) else it
                    },
                )
                puntos = puntos.map {
                    if (it.id == id) it.copy(tieneFoto = true, fotoVersion = version) else it
                }
                null
            } catch (e: ApiObberix.ErrorApi) {
                // On 401 the session handling runs first, but the caller still gets the error text
                // through alTerminar.
                if (e.codigo == 401) manejarError(e) // el token venció: la foto no se cambió
                if (e.error == "foto_invalida") {
                    "Esa imagen no sirve. Pruebe con otra foto."
                } else {
                    "No se pudo cambiar la foto (${e.codigo})."
                }
            } catch (e: Exception) {
                "No hay conexión con el servidor. La foto no se cambió."
            }
            // Cleared only after the try/catch resolves, so a failure also frees the next upload.
            subiendoFotoNegocio = null
            alTerminar(error)
        }
    }

    /** Sube la foto nueva del cliente y avisa con el mensaje de error, o null si salió bien. */
    fun cambiarFotoCuenta(jpeg: ByteArray, alTerminar: (String?) -> Unit) {
        val token = config.tokenPunto ?: return
        // Same single-upload guard as for businesses, using a boolean because there is only one
        // account photo.
        if (subiendoFotoCuenta) return
        subiendoFotoCuenta = true
        viewModelScope.launch {
            val error = try {
                val version = withContext(Dispatchers.IO) { cambiarFotoCuentaVersion(token, jpeg) }
                fotoCuenta = jpeg
                versionFotoCuenta = version
                cuenta = cuenta?.copy(tieneFoto = true, fotoVersion = version)
                perfil = perfil?.let {
                    it.copy(cliente = it.cliente.copy(tieneFoto = true, fotoVersion = version))
                }
                null
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e) // el token venció: la foto no se cambió
                when (e.error) {
                    "foto_invalida" -> "Esa imagen no sirve. Pruebe con otra foto."
                    "demasiados_intentos" -> "Ya cambió la foto muchas veces. Espere un rato."
                    else -> "No se pudo cambiar la foto (${e.codigo})."
                }
            } catch (e: Exception) {
                "No hay conexión con el servidor. La foto no se cambió."
            }
            subiendoFotoCuenta = false
            alTerminar(error)
        }
    }

    /**
     * Maneja un error de la API o de la red: marca el servicio suspendido, cierra la sesión
     * del punto ante un 401, o muestra el aviso de conexión si no es silencioso.
     */
    internal fun manejarError(
        e: Exception,
        silencioso: Boolean = false,
        mensaje: String = "Sin conexión: la lista puede estar incompleta.",
    ) {
        // The order of the checks matters: a suspended-service error wins over a 401, and only a
        // point session is closed on 401.
        if (e is ApiObberix.ErrorApi && e.error == "servicio_suspendido") {
            suspendido = true
        } else if (e is ApiObberix.ErrorApi && e.codigo == 401 && config.esPunto) {
            // "acceso_vencido" picks both the end-of-session message and the flag passed to
            // cerrarSesionLocal.
            cerrarSesionLocal(PagoService.mensajeFin(e.error == "acceso_vencido"), e.error == "acceso_vencido")
        } else if (!silencioso) {
            error = mensaje
        }
    }

    /** Toca un filtro: cambia el ámbito y recarga de inmediato lo que se está viendo. */
    fun elegirPunto(id: Long?) {
        filtroPunto = id
        when (pestana) {
            // Reloads the data for the current tab so the new filter applies right away.
            Pestana.MES -> cargarMes()
            Pestana.RANGO -> cargarRango()
            else -> cargarDia()
        }
    }

    fun elegirPestana(p: Pestana) {
        // Sin ser dueño, la única pestaña es la de hoy.
        val destino = if (esDueno) p else Pestana.HOY
        // Al cambiar de pestaña se limpia la búsqueda.
        if (destino != pestana) busqueda = ""
        // Set before refrescar so the reload uses the new tab.
        pestana = destino
        refrescar()
    }

    // --- Pestaña Día ---

    /** Mover la fecha del Día: -1 = ayer, +1 = siguiente (con tope en hoy). */
    fun moverDia(dias: Long) {
        val nueva = dia.plusDays(dias)
        // Moving forward past today is ignored, so the Day tab never shows a future date.
        if (nueva.isAfter(hoy())) return
        dia = nueva
        // The old day's payments are cleared before loading so they are not shown under the new
        // date.
        pagosDia = emptyList()
        cargarDia()
    }

    /** Ir a un día concreto y verlo. */
    fun abrirDia(fecha: String) {
        // The text must be in ISO form (year-month-day); other formats throw.
        dia = LocalDate.parse(fecha)
        pagosDia = emptyList()
        pestana = Pestana.DIA
        // The search is cleared so the opened day shows all its payments.
        busqueda = ""
        cargarDia()
    }

    // --- Pestaña Mes ---

    /** Mover el mes del calendario (con tope en el mes actual). Recarga el mes. */
    fun moverMes(meses: Long) {
        val nuevo = mes.plusMonths(meses)
        // The calendar never moves past the current month.
        if (nuevo.isAfter(YearMonth.now(ZONA))) return
        mes = nuevo
        cargarMes()
    }

    // --- Filtro ---

    fun buscar(texto: String) {
        busqueda = texto
    }

    /** Deja solo los pagos que coinciden con [busqueda]. */
    fun filtrar(lista: List<Pago>): List<Pago> = Busqueda.filtrar(lista, busqueda)

    // --- Pestaña Rango ---

    fun aplicarRango(desde: LocalDate?, hasta: LocalDate?): String? {
        Rango.problema(desde, hasta, hoy())?.let { return it }
        // Rango.problema returned null, so both dates are taken as present here; on any problem
        // its message goes back to the caller and nothing changes.
        rango = Rango(desde!!, hasta!!)
        pestana = Pestana.RANGO
        cargarRango()
        return null
    }

    fun restablecerRango() {
        busqueda = ""
        filtroPunto = null
        rango = Rango.hoy(hoy())
        cargarRango()
    }

    fun cargarRango() {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        val turno = turnosRango.nuevo()
        val desde = rango.desde.toString()
        val hasta = rango.hasta.toString()
        val punto = filtroPunto
        // The previous cut is cleared before the request so it is never shown next to a list from
        // a different range.
        corteRango = null
        cargandoRango = true
        errorRango = null
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    cargarRango(token, desde, hasta, punto)
                }
                // A newer cargarRango call takes a new turn, so an older response that arrives
                // late is dropped instead of overwriting the newer range's payments.
                if (!turnosRango.vigente(turno)) return@launch
                pagosRango = res.pagos
                corteRango = res.corte
                rangoConsultado = true
            } catch (e: Exception) {
                // Errors from outdated requests are ignored too, so a failed old query cannot show
                // an error over a newer successful one.
                if (!turnosRango.vigente(turno)) return@launch
                errorRango = when ((e as? ApiObberix.ErrorApi)?.error) {
                    "rango_invalido" -> "El rango es muy largo. Escoja máximo 94 días."
                    "fechas_invalidas" -> "Las fechas no son válidas."
                    else -> "No se pudo consultar. Revise el internet y toque Reintentar."
                }
                manejarError(e, true)
            }
            // The spinner is cleared only by the current turn; an outdated request must not hide
            // the loading state of the request that replaced it.
            if (turnosRango.vigente(turno)) cargandoRango = false
        }
    }

    /** Lo visible en cada pestaña: la lista menos lo filtrado por la búsqueda. */
    val diaVisibles: List<Pago> by derivedStateOf { Busqueda.filtrar(pagosDia, busqueda) }
    val rangoVisibles: List<Pago> by derivedStateOf { Busqueda.filtrar(pagosRango, busqueda) }

    // --- Reportes ---
    internal val carpetaReportes get() = File(getApplication<Application>().cacheDir, "reportes")

    /** Borra los reportes generados antes. */
    internal fun borrarReportes() {
        carpetaReportes.listFiles()?.forEach { it.delete() }
    }

    /** Genera el reporte del período de la pestaña que se ve. */
    fun exportar(formato: String) {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        // Only one report at a time; a second tap while generating is ignored.
        if (exportacion is EstadoExportacion.Generando) return
        val origen = pestana
        val (desde, hasta) = when (origen) {
            Pestana.RANGO -> rango.desde.toString() to rango.hasta.toString()
            Pestana.MES -> {
                // Hasta hoy como máximo.
                val inicio = mes.atDay(1).toString()
                // The current month ends at today, e.g. with today on the 14th the report covers
                // the 1st through the 14th.
                val fin = minOf(mes.atEndOfMonth(), hoy()).toString()
                inicio to fin
            }
            else -> dia.toString() to dia.toString()
        }
        // El mes entero ignora la búsqueda.
        val busqueda = if (origen == Pestana.MES) "" else this.busqueda
        val punto = filtroPunto
        exportacion = EstadoExportacion.Generando(formato)
        viewModelScope.launch {
            exportacion = try {
                val lista = withContext(Dispatchers.IO) {
                    exportar(
                        pestana = origen, token = token, desde = desde, hasta = hasta,
                        puntoId = punto, formato = formato, q = busqueda
                    )
                }
                // A notice from the report may mean the server data changed, so the visible tabs
                // are reloaded.
                if (lista.aviso != null) refrescar()
                lista
            } catch (e: ApiObberix.ErrorApi) {
                // Only a 401 goes to manejarError, so an expired session is handled while other
                // API errors only show their message.
                if (e.codigo == 401) manejarError(e)
                EstadoExportacion.Fallo(formato, when (e.error) {
                    "rango_invalido", "fechas_invalidas" ->
                        "Revise las fechas del período."
                    "demasiados_pagos" ->
                        "Son demasiados pagos para un solo archivo. Escoja un período más corto."
                    "demasiados_intentos" ->
                        "Demasiados reportes seguidos. Espere unos minutos."
                    else -> "No se pudo generar el reporte (${e.codigo}). Intente de nuevo."
                })
            } catch (e: Exception) {
                EstadoExportacion.Fallo(formato, "No se pudo generar el reporte. Revise el internet e intente de nuevo.")
            }
        }
    }

    fun cerrarExportacion() {
        // The state cannot be closed while generating, otherwise the result would later appear
        // after the user dismissed it.
        if (exportacion !is EstadoExportacion.Generando) exportacion = null
    }

    /** Recarga lo que esté visible. */
    fun refrescar() {
        if (!config.esPunto) return
        cargarHoy()
        cargarMesInicio()
        // Today and the month start always reload; the other sections reload only when they are in
        // use and the user is the owner.
        if (fechaPg != FechaPg.HOY && esDueno) cargarPg()
        if (pagosMm != null && esDueno) cargarMm()
        when (pestana) {
            // Nothing more to load here; the Today list was already reloaded above.
            Pestana.HOY -> {} // ya se recargó arriba con cargarHoy
            Pestana.DIA -> cargarDia()
            Pestana.MES -> cargarMes()
            Pestana.RANGO -> cargarRango()
        }
    }

    private fun cargarHoy() {
        val token = config.tokenPunto ?: return
        val hoyStr = hoy().toString()
        cargandoHoy = true
        viewModelScope.launch {
            try {
                pagosHoy = withContext(Dispatchers.IO) {
                    pagosHoy(token, hoyStr)
                }
                // A successful load clears the general error and the suspended state.
                error = null
                suspendido = false
            } catch (e: Exception) {
                manejarError(e)
            }
            cargandoHoy = false
        }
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
                    cargarDiaPagos(token, fecha, filtro)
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
                    diasMes = r.dias.sortedWith(ResumenPorClaveDescendente())
                }
                error = null
            } catch (e: Exception) {
                if (turnosMes.vigente(turno)) {
                    manejarError(e, mensaje = "Sin conexión: el resumen puede estar incompleto.")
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
                mesInicio = withContext(Dispatchers.IO) { cargarMesInicioResumen(token) }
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

    /** Corte de la última carga por rango; se manda al generar el reporte. */
    private var cortePg: String? = null
    private val turnosPg = Turnos()

    /**
     * Carga los pagos del rango elegido. Con fecha HOY no hace nada; si el rango
     * no es válido muestra el problema sin ir a la red.
     */
    fun cargarPg() {
        val tk = config.tokenPunto ?: return
        if (!esDueno || fechaPg == FechaPg.HOY) return
        val (d, h) = periodoPg()
        // The turn is taken before validation, so an invalid range also cancels any load already
        // in flight.
        val turno = turnosPg.nuevo()
        val problema = Rango.problema(d, h, hoy())
        if (problema != null) {
            errorPg = problema
            pagosPg = emptyList()
            cargandoPg = false
            return
        }
        // The old cut is cleared before loading, so a report requested mid-load sends no cut from
        // the previous range.
        cortePg = null
        cargandoPg = true
        errorPg = null
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { cargarPgPagos(tk, d, h) }
                // Another load may have started during the network wait; only the newest turn may
                // write pagosPg and cortePg, so an older response never overwrites a newer range.
                if (!turnosPg.vigente(turno)) return@launch
                pagosPg = r.pagos
                cortePg = r.corte
            } catch (e: Exception) {
                if (!turnosPg.vigente(turno)) return@launch
                errorPg = when {
                    e is ApiObberix.ErrorApi && e.error == "rango_invalido" ->
                        "El rango es muy largo. Escoja máximo 94 días."
                    e is ApiObberix.ErrorApi -> "No se pudieron traer los pagos. Intente de nuevo."
                    else -> "Sin conexión. No se pudieron traer los pagos."
                }
                manejarError(e, true)
            }
            // A stale turn leaves cargandoPg alone, because the newer load owns the spinner and
            // turns it off itself.
            if (turnosPg.vigente(turno)) cargandoPg = false
        }
    }

    fun buscarPg(texto: String) {
        buscaPg = texto
        // Every filter change returns the list to the first 40 items; verMasPg adds 40 more each
        // time (40, 80, 120...).
        limitePg = 40
    }

    /** Cambia el negocio del filtro; el banco elegido se quita si ya no aplica. */
    fun ponerNegocioPg(id: Long?) {
        negocioPg = id
        val bancos = bancosDePg(id)
        // With fewer than two banks the bank filter serves no purpose, so it is cleared just like
        // a bank that does not belong to the new business.
        if (bancoPg != null && (bancoPg !in bancos || bancos.size < 2)) {
            bancoPg = null
        }
        limitePg = 40
    }

    fun ponerBancoPg(banco: String?) {
        bancoPg = banco
        limitePg = 40
    }

    fun alternarNotaPg() {
        conNotaPg = !conNotaPg
        limitePg = 40
    }

    fun verMasPg() {
        limitePg += 40
    }

    fun quitarFiltrosHojaPg() {
        negocioPg = null
        bancoPg = null
        conNotaPg = false
        limitePg = 40
    }

    /** Vuelve a la búsqueda vacía, sin filtros, en HOY y con el mes actual como período. */
    fun restablecerPg() {
        buscaPg = ""
        quitarFiltrosHojaPg()
        // The list is only emptied and loads cancelled when leaving a range; if it was already HOY
        // there is nothing to cancel.
        if (fechaPg != FechaPg.HOY) {
            fechaPg = FechaPg.HOY
            pagosPg = emptyList()
            errorPg = null
            cargandoPg = false
            // Deja sin efecto cualquier carga en curso.
            turnosPg.nuevo()
        }
        // Example: if today is the 17th, the period becomes the 1st through the 17th of the
        // current month.
        desdePg = hoy().withDayOfMonth(1)
        hastaPg = hoy()
    }

    /** Genera el archivo de los pagos con el período y los filtros actuales. */
    fun generarReportePg(formato: String, notas: Boolean) {
        val tk = config.tokenPunto ?: return
        // Only one report at a time; a second request while Generando is ignored.
        if (!esDueno || reportePg is EstadoExportacion.Generando) return
        val (d, h) = periodoPg()
        val desde = d.toString()
        val hasta = h.toString()
        // With HOY there is no range load, so any leftover cut from an earlier range must not be
        // sent.
        val corte = if (fechaPg == FechaPg.HOY) null else cortePg
        // Filters are copied before launching, so the report uses the values from the moment of
        // the request even if the user changes them while it is generating.
        val negocio = negocioPg
        val banco = bancoPg
        val conNota = conNotaPg
        val q = buscaPg.trim()
        reportePg = EstadoExportacion.Generando(formato)
        viewModelScope.launch {
            reportePg = try {
                withContext(Dispatchers.IO) {
                    generarReportePg(desde, hasta, formato, tk, negocio, q, corte, banco, conNota, notas)
                }
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                EstadoExportacion.Fallo(
                    formato,
                    when (e.error) {
                        "demasiados_pagos" -> "Son demasiados pagos para un solo archivo. Escríbanos por WhatsApp."
                        "demasiados_intentos" -> "Demasiados archivos seguidos. Espere unos minutos."
                        else -> "No se pudo generar el archivo. Intente de nuevo."
                    },
                )
            } catch (e: Exception) {
                EstadoExportacion.Fallo(
                    formato,
                    "No se pudo generar el archivo. Revise el internet e intente de nuevo.",
                )
            }
        }
    }

    fun cerrarReportePg() {
        // A report in progress cannot be dismissed; only a finished or failed one is cleared.
        if (reportePg !is EstadoExportacion.Generando) reportePg = null
    }

    /** El mes que se está viendo; el mes actual es el techo. */
    var mesMm by mutableStateOf(YearMonth.now(ZONA))
        private set

    /** Pagos del mes visto; null mientras no han cargado. */
    var pagosMm by mutableStateOf<List<Pago>?>(null)
        private set

    /** Resumen que llega junto con los pagos del mes visto. */
    var prevMm by mutableStateOf<ResumenMes?>(null)
        private set

    var errorMm by mutableStateOf<String?>(null)
        private set

    /** Día elegido dentro del mes visto. */
    var diaSelMm by mutableStateOf<Int?>(null)
        private set

    /** Estado del archivo del mes visto. */
    var reporteMm by mutableStateOf<EstadoExportacion?>(null)
        private set

    /** Mes más antiguo que se puede ver: 24 meses antes del actual. */
    val primerMesMm: YearMonth get() = YearMonth.now(ZONA).minusMonths(24)

    /**
     * Turnos de Mi Mes, aparte de los de pagos: la respuesta de un mes que ya
     * se dejó no pisa la del mes visto.
     */
    private val turnosMm = Turnos()

    fun abrirMiMes() {
        // Si el mes visto quedó después del actual, vuelve al actual.
        if (mesMm.isAfter(YearMonth.now(ZONA))) mesMm = YearMonth.now(ZONA)
        cargarMm()
    }

    /** Mueve el mes visto. El techo es el actual y el suelo primerMesMm. */
    fun moverMesMm(n: Long) {
        val siguiente = mesMm.plusMonths(n)
        // A move past the limits is ignored entirely, leaving the month and its data untouched.
        if (siguiente.isAfter(YearMonth.now(ZONA)) || siguiente.isBefore(primerMesMm)) return

        mesMm = siguiente
        diaSelMm = null
        // pagosMm is set to null to show that the new month has not loaded yet, not that it has no
        // payments.
        pagosMm = null
        prevMm = null
        reporteMm = null
        cargarMm()
    }

    /** Marca un día del mes visto. */
    fun elegirDiaMm(d: Int) {
        diaSelMm = d
    }

    /**
     * Carga los pagos del mes visto (hasta hoy si es el mes actual) junto con su
     * resumen. Cada carga nueva deja sin efecto la anterior.
     */
    fun cargarMm() {
        val tk = config.tokenPunto ?: return
        if (!esDueno) return
        val desde = mesMm
        // The current month only goes up to today; past months go to their last day, e.g. February
        // 2024 ends on the 29th.
        val hasta = if (desde == YearMonth.now(ZONA)) hoy() else desde.atEndOfMonth()
        val turno = turnosMm.nuevo()
        errorMm = null
        viewModelScope.launch {
            try {
                val (todo, mes) = withContext(Dispatchers.IO) { cargarMmDatos(tk, desde, hasta) }
                // Only the newest turn of Mi Mes writes data, so a month that was left behind does
                // not replace the one on screen.
                if (!turnosMm.vigente(turno)) return@launch
                pagosMm = todo.pagos
                prevMm = mes
            } catch (e: Exception) {
                if (!turnosMm.vigente(turno)) return@launch
                errorMm = if (e is ApiObberix.ErrorApi) {
                    "No se pudo cargar el mes. Intente de nuevo."
                } else {
                    "Sin conexión. Revise el internet e intente de nuevo."
                }
                manejarError(e, true)
            }
        }
    }

    // --- Mis ventas: exportación del mes ----------------------
    /** Genera el archivo del mes en el formato pedido y deja en reporteMm
     * el resultado o el error para mostrar. */
    fun generarReporteMm(formato: String) {
        val token = config.tokenPunto ?: return
        // Returns while a file is being generated, so a second tap cannot start a parallel
        // request; also waits until pagosMm is loaded.
        if (!esDueno || reporteMm is EstadoExportacion.Generando || pagosMm == null) return
        // Captures the month before launching, so a month change during generation does not alter
        // the file requested.
        val mes = mesMm.toString()
        reporteMm = EstadoExportacion.Generando(formato)
        viewModelScope.launch {
            // The try/catch is the value assigned, so reporteMm always leaves Generando once the
            // call ends, whether it succeeded or failed.
            reporteMm = try {
                withContext(Dispatchers.IO) {
                    generarReporteMm(mes, formato, token)
                }
            } catch (e: ApiObberix.ErrorApi) {
                // A 401 is also passed to manageError, and the user still sees a failure message
                // here.
                if (e.codigo == 401) manejarError(e)
                val mensaje = when (e.error) {
                    "demasiados_pagos" -> "Son demasiados pagos para un solo archivo. Escríbanos por WhatsApp."
                    "demasiados_intentos" -> "Demasiados archivos seguidos. Espere unos minutos."
                    else -> "No se pudo generar el archivo. Intente de nuevo."
                }
                EstadoExportacion.Fallo(formato, mensaje)
            } catch (e: Exception) {
                EstadoExportacion.Fallo(formato, "No se pudo generar el archivo. Revise el internet e intente de nuevo.")
            }
        }
    }

    fun cerrarReporteMm() {
        // Cannot be dismissed while generating; closing then would let a second request start
        // before the first one finishes.
        if (reporteMm !is EstadoExportacion.Generando) reporteMm = null
    }

    /** Cambia el correo del punto. alTerminar recibe null si quedó guardado
     * o el mensaje de error en español para mostrar. */
    fun cambiarCorreo(correo: String, alTerminar: (String?) -> Unit) {
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            val problema = try {
                val nuevo = withContext(Dispatchers.IO) { cambiarCorreoQuedo(token, correo) }
                // Perfil y cuenta toman el correo que devolvió el servidor.
                perfil = perfil?.copy(cliente = perfil!!.cliente.copy(correo = nuevo))
                cuenta = cuenta?.copy(correo = nuevo)
                null
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                if (e.error == "correo_invalido")
                    "Revise el correo. Debe tener @ y terminar en .com, .co u otro."
                else "No se pudo guardar. Intente de nuevo."
            } catch (e: Exception) {
                "No hay conexión con el servidor. Revise el internet."
            }
            // Always called once per request that passes the token check, with null on success;
            // without a token the function returns and it is never called.
            alTerminar(problema)
        }
    }

    // --- Pagos del plan del dueño ----------------------------------------
    var pagosPlan by mutableStateOf<List<PagoPlan>?>(null)
        private set
    var errorPagosPlan by mutableStateOf<String?>(null)
        private set
    var pagosPlanNoDisponible by mutableStateOf(false)
        private set

    fun cargarPagosPlan() {
        val token = config.tokenPunto ?: return
        if (!esDueno) return
        viewModelScope.launch {
            try {
                pagosPlan = withContext(Dispatchers.IO) { pagosPlanLista(token) }
                errorPagosPlan = null
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                // A 404 marks the feature as unavailable instead of showing an error, and
                // errorPagosPlan keeps its previous value.
                if (e.codigo == 404) pagosPlanNoDisponible = true
                else if (pagosPlan == null) errorPagosPlan = "No se pudieron cargar sus pagos anteriores."
            } catch (e: Exception) {
                // An earlier list is kept when a reload fails; the error only shows when nothing
                // was ever loaded.
                if (pagosPlan == null) errorPagosPlan = "Sin conexión."
            }
        }
    }

    /** Id del comprobante que se está descargando, o null. */
    var bajandoComprobante by mutableStateOf<Long?>(null)
        internal set

    // --- Recomendados ---
    var recomendados by mutableStateOf<List<Recomendado>?>(null)
        private set
    var errorRecomendados by mutableStateOf<String?>(null)
        private set
    var recomendadosNoDisponible by mutableStateOf(false)
        private set

    fun cargarRecomendados() {
        val token = config.tokenPunto ?: return
        if (!esDueno) return
        viewModelScope.launch {
            try {
                recomendados = withContext(Dispatchers.IO) { cargarRecomendados(token) }
                errorRecomendados = null
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                // Same rules as cargarPagosPlan: a 404 hides the section, and other failures only
                // show when recomendados is still null.
                if (e.codigo == 404) recomendadosNoDisponible = true
                else if (recomendados == null) errorRecomendados = "No se pudieron cargar sus recomendados."
            } catch (e: Exception) {
                if (recomendados == null) errorRecomendados = "Sin conexión. Revise el internet e intente de nuevo."
            }
        }
    }

    /** Pone una lista de demostración sin red; null marca los recomendados
     * como no disponibles. */
    internal fun demostracionRecomendados(lista: List<Recomendado>?) {
        recomendados = lista
        // A non-null list, even an empty one, makes recomendados available again.
        recomendadosNoDisponible = (lista == null)
    }

    var enviandoEliminar by mutableStateOf(false)
        internal set

    /** Pide al servidor eliminar la cuenta del punto. Solo un pedido a la vez (enviandoEliminar). */
    fun pedirEliminarCuenta(
        clave: String,
        razon: String?,
        detalle: String?,
        alTerminar: (solicitud: SolicitudEliminar?, error: String?) -> Unit,
    ) {
        val token = config.tokenPunto ?: return
        // A repeated tap while a request is in flight returns without calling alTerminar, so the
        // caller gets one answer per accepted request.
        if (enviandoEliminar) return
        enviandoEliminar = true
        viewModelScope.launch {
            try {
                val solicitud = withContext(Dispatchers.IO) {
                    api.eliminarCuenta(token, clave, razon, detalle)
                }
                alTerminar(solicitud, null)
            } catch (e: ErrorApi) {
                // A 401 is also passed to manejarError, and the caller still gets the server's
                // message.
                if (e.codigo == 401) manejarError(e)
                alTerminar(null, e.message)
            } catch (e: Exception) {
                alTerminar(null, "No hay conexión con el servidor. Revise el internet e intente de nuevo.")
            } finally {
                // Reset in finally so a failure or cancellation never leaves the action blocked.
                enviandoEliminar = false
            }
        }
    }

    // --- Mensajes del admin (bandeja del punto) ---
    var bandeja by mutableStateOf<BandejaMensajes?>(null)
        internal set
    var errorMensajes by mutableStateOf<String?>(null)
        internal set
    private var demostrandoMensajes = false

    /** Cantidad de la campana: mensajes no leídos + (dueño) solicitudes por resolver. */
    val totalCampana: Int
        get() = (bandeja?.noLeidos ?: 0) + if (esDueno) bandeja?.solNuevas ?: 0 else 0

    /** Descarga la bandeja del servidor. Si falla, se queda con la última que tenía. */
    fun cargarMensajes() {
        val token = config.tokenPunto ?: return
        // While a demo inbox is loaded, a download would overwrite it with server data, so loading
        // stops here.
        if (!config.esPunto || demostrandoMensajes) return
        viewModelScope.launch {
            try {
                // On failure the previous bandeja is kept and only errorMensajes is set, so the
                // bell keeps its last counts.
                bandeja = withContext(Dispatchers.IO) { api.mensajes(token) }
                errorMensajes = null
            } catch (e: Exception) {
                if (e is ErrorApi && e.codigo == 401) manejarError(e)
                errorMensajes = "No se pudieron cargar los mensajes."
            }
        }
    }

    /** Marca un mensaje como leído (saca el punto rojo) y, en segundo plano, lo avisa al servidor.
     *  Optimista: actualiza la bandeja local de una vez sin esperar el servidor. */
    fun leerMensaje(id: Long) {
        val bd = bandeja ?: return
        val mensaje = bd.mensajes.firstOrNull { it.id == id }
        if (mensaje == null || mensaje.leido) return
        val mensajes = bd.mensajes.map { if (it.id == id) it.copy(leido = true) else it }
        // noLeidos is clamped at 0 so a count that is already out of step with the list never goes
        // negative. The popup's pending message is recomputed from the updated list, so it becomes
        // null once every important message is read.
        bandeja = bd.copy(
            mensajes = mensajes,
            noLeidos = maxOf(0, bd.noLeidos - 1),
            // El pendiente del popup pasa al primer importante que siga sin leer.
            importante = mensajes.firstOrNull { it.importante && !it.leido },
        )
        // The local update above happens even without a token or in the demo; only the server
        // notice is skipped.
        val token = config.tokenPunto ?: return
        // In the demo the injected inbox ids do not exist on the server, so nothing is sent.
        if (demostrandoMensajes) return
        viewModelScope.launch {
            // Other failures are dropped: the message stays read locally even if the server never
            // learns it.
            try { withContext(Dispatchers.IO) { api.leerMensaje(token, id, bd) } }
            catch (e: Exception) { if (e is ErrorApi && e.codigo == 401) manejarError(e) }
        }
    }

    /** Se llama cuando algo del servidor cambió. Refresca la campana de mensajes y, si el dueño
     *  ya tiene las solicitudes cargadas, también las solicitudes. */
    fun mensajesCambiaron() {
        cargarMensajes()
        // Solicitudes are refreshed only if the owner has already opened them once (solicitudes is
        // not null), which avoids a download nobody asked for.
        if (esDueno && solicitudes != null) cargarSolicitudes()
    }

    /** Carga una bandeja inyectada (solo demo sin conexión: bypasea el servidor). */
    internal fun demostracionMensajes(bd: BandejaMensajes?) {
        // The flag is never set back to false here, so once a demo is loaded the server loads,
        // reads and sends in this file stay bypassed for the life of the ViewModel.
        demostrandoMensajes = true
        bandeja = bd
    }

    // --- Solicitudes de gestión ---
    var solicitudes by mutableStateOf<ListaSolicitudes?>(null)
        internal set
    var errorSolicitudes by mutableStateOf<String?>(null)
        internal set
    /** Una solicitud (nueva o cerrada en línea) tarda un instante en subir; mientras, se bloquean
     *  más envíos. */
    var enviandoSolicitud by mutableStateOf(false)
        internal set

    /** Descarga las solicitudes (solo el dueño). */
    fun cargarSolicitudes(mirando: Boolean = false) {
        val token = config.tokenPunto ?: return
        if (!esDueno || demostrandoMensajes) return
        viewModelScope.launch {
            try {
                solicitudes = withContext(Dispatchers.IO) { api.solicitudes(token) }
                errorSolicitudes = null
                // Una lectura con el panel abierto deja vistas las nuevas; en segundo plano
                // (mirando=false) no toca la campana.
                if (mirando) bandeja = bandeja?.copy(solNuevas = 0)
            } catch (e: Exception) {
                if (e is ErrorApi && e.codigo == 401) manejarError(e)
                errorSolicitudes = "No se pudieron cargar las solicitudes."
            }
        }
    }

    /** Deja vistas todas las solicitudes nuevas: apaga la nube de la campana y lo avisa al
     *  servidor. Un fallo se ignora en silencio (no usa [manejarError]). */
    fun marcarSolicitudesVistas() {
        // Cleared before the token and demo checks, so the bell goes off even when the server is
        // never told.
        bandeja = bandeja?.copy(solNuevas = 0)
        val token = config.tokenPunto ?: return
        if (demostrandoMensajes) return
        viewModelScope.launch {
            // runCatching swallows every failure, including a 401, so an expired session is not
            // handled here.
            runCatching { withContext(Dispatchers.IO) {
                marcarSolicitudesVistas(token)
            } }
        }
    }

    /** El punto manda una solicitud nueva al servidor. Se bloquean más envíos mientras sube
     *  (enviandoSolicitud). En éxito entrega el código y el horario de atención; en falla, el error. */
    fun enviarSolicitud(
        tema: String,
        puntoId: Long?,
        texto: String,
        alTerminar: (resp: String?, horario: HorarioSol?, error: String?) -> Unit,
    ) {
        val token = config.tokenPunto
        // En la demo no se manda nada: responde con un código y un horario de ejemplo.
        if (demostrandoMensajes) {
            alTerminar(
                "CA-147",
                HorarioSol(
                    dentro = false,
                    cuando = "hoy desde las 9:00 a. m.",
                    texto = "lunes a sábado, 9:00 a. m. a 6:00 p. m.",
                ),
                null,
            )
            return
        }
        // A second send while one is uploading is dropped without calling alTerminar.
        if (token == null || enviandoSolicitud) return
        enviandoSolicitud = true
        viewModelScope.launch {
            try {
                val (codigo, horario) = withContext(Dispatchers.IO) { api.nuevaSolicitud(token, tema, puntoId, texto) }
                alTerminar(codigo, horario, null)
            } catch (e: ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                alTerminar(null, null, "No se pudo enviar. Intente más luego.")
            } catch (e: Exception) {
                alTerminar(null, null, "No hay conexión con el servidor. Revise el internet e intente de nuevo.")
            } finally {
                enviandoSolicitud = false
            }
        }
    }

    /** El dueño cierra una solicitud. En éxito refresca la lista y la cuenta en proceso de la
     *  bandeja; si quedan nuevas, las deja vistas. Si el servidor la rechaza, recarga la lista. */
    fun cerrarSolicitud(codigo: String, alTerminar: (error: String?) -> Unit) {
        val token = config.tokenPunto ?: return
        if (enviandoSolicitud) return
        enviandoSolicitud = true
        viewModelScope.launch {
            try {
                val lista = withContext(Dispatchers.IO) { api.cerrarSolicitud(token, codigo) }
                solicitudes = lista
                bandeja = bandeja?.copy(solEnProceso = lista.enProceso)
                // Goes through marcarSolicitudesVistas so the bell cloud is cleared locally and
                // the server is told too; a list with no new requests skips the extra call.
                if (lista.nuevas > 0) marcarSolicitudesVistas()
                alTerminar(null)
            } catch (e: ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                alTerminar("Esa solicitud ya no estaba abierta.")
                // After a rejection the local list may be stale, so it is reloaded in the
                // background; the callback has already run with the error by then.
                cargarSolicitudes()
            } catch (e: Exception) {
                alTerminar("No hay conexión con el servidor. Revise el internet e intente de nuevo.")
            }
            // Reset after the try/catch rather than in a finally, so if the coroutine is cancelled
            // mid-request enviandoSolicitud stays true and later sends and closes stay blocked.
            enviandoSolicitud = false
        }
    }

    /** Carga las solicitudes inyectadas (solo demo sin conexión). */
    internal fun demostracionSolicitudes(sl: ListaSolicitudes?) {
        demostrandoMensajes = true
        solicitudes = sl
    }

    // --- Comprobante de un pago ---
    /** Descarga el comprobante del pago y entrega el archivo. Solo una descarga a la vez. */
    fun bajarComprobante(id: Long, alTerminar: (archivo: File?, error: String) -> Unit) {
        val token = config.tokenPunto ?: return
        // bajandoComprobante holds the id being downloaded, so the view can tell which receipt is
        // busy. Any other request while one is running is dropped without a callback.
        if (bajandoComprobante != null) return
        bajandoComprobante = id
        viewModelScope.launch {
            try {
                val archivo = withContext(Dispatchers.IO) { bajarComprobanteArchivo(id, token) }
                // On success error is an empty string, not null; callers should check archivo
                // instead.
                alTerminar(archivo, "")
            } catch (e: Exception) {
                if (e is ErrorApi && e.codigo == 401) manejarError(e)
                alTerminar(null, "No se pudo abrir el comprobante.")
            } finally { bajandoComprobante = null }
        }
    }

    /** Carga el plan de pagos inyectado (solo demo sin conexión). */
    internal fun demostracionPagosPlan(lista: List<PagoPlan>) { pagosPlan = lista }

    // Hora de PRUEBA del saludo (0..23), o null = hora real.
    internal var horaSaludoDemo by mutableStateOf<Int?>(null)

    /** Carga el vendedor inyectado por demo (solo para validar la vista sin internet). */
    internal fun demostracionLlaveVendedor(v: Vendedor) { codigoVendedor = v }

    /** Carga Mis movimientos y resúmenes inyectados por demo para validar la vista sin internet. */
    internal fun demostracionMm(mes: YearMonth, pagos: List<Pago>, prev: ResumenMes?) {
        // The error is cleared so an earlier failed load does not hide the injected data.
        mesMm = mes; pagosMm = pagos; prevMm = prev; errorMm = null
    }

    /** Carga Pagos del día inyectados por demo para validar la vista sin internet. */
    internal fun demostracionPg(fecha: FechaPg, pagos: List<Pago>) {
        // Loading is set to false last, so the view never shows the spinner over the injected
        // list.
        fechaPg = fecha; pagosPg = pagos; errorPg = null; cargandoPg = false
    }

    internal var corteDia: String? = null
    internal var corteRango: String? = null
    private var destelloJob: Job? = null
    private var avisoJob: Job? = null
    private var limpiarJob: Job? = null

    fun recibirPago(nuevo: Pago, atrasado: Boolean, anunciarAhora: Boolean) {
        // Simulated payments are shown but never added to the lists or marked as new.
        if (!nuevo.simulado) actualizarListas(nuevo)
        // The lists are updated even when nothing is announced, so late or silent payments still
        // appear.
        if (!anunciarAhora) return
        pago = nuevo
        pagoAtrasado = atrasado
        pagoSequence++
        if (!nuevo.simulado && nuevo.id !in nuevos) nuevos.add(nuevo.id)
        // While this point is being charged, the payment goes only to pagoCobro. The popup, the
        // flash and the 10-second clearing are skipped, and pago stays set.
        cobrandoNegocio?.takeIf { nuevo.puntoId == it }?.let { pagoCobro = nuevo; return }
        // If the popup is already open, the new payment goes first and any earlier copy with the
        // same id is dropped. If it is closed, the list starts over with just this payment.
        avisoLista = if (avisoAbierto) listOf(nuevo) + avisoLista.filterNot { it.id == nuevo.id } else listOf(nuevo)
        avisoAtrasado = atrasado
        avisoAbierto = true
        avisoVuelta++
        avisoJob?.cancel()
        avisoJob = viewModelScope.launch { delay(5_000L); avisoAbierto = false }
        destelloJob?.cancel()
        destelloJob = viewModelScope.launch { mostrarDestello = true; delay(850L); mostrarDestello = false }
        limpiarJob?.cancel()
        limpiarJob = viewModelScope.launch { delay(10_000L); pago = null }
    }

    private fun actualizarListas(nuevo: Pago) {
        // fecha is compared as text with the ISO form of the date, for example "2024-03-05". A
        // payment whose date is in any other format never matches.
        if (nuevo.fecha == hoy().toString()) pagosHoy = agregar(pagosHoy, nuevo)
        // Con un punto filtrado, solo cuentan los pagos de ese punto.
        val enVista = filtroPunto == null || filtroPunto == nuevo.puntoId
        if (nuevo.fecha == dia.toString() && enVista) {
            pagosDia = agregar(pagosDia, nuevo)
            // Clearing the cut marks that the day's data has changed.
            corteDia = null
        }
        // A date that cannot be parsed gives null, so the payment is left out of the range list
        // and the pg list.
        val f = runCatching { LocalDate.parse(nuevo.fecha) }.getOrNull()
        if (f != null && !f.isBefore(rango.desde) && !f.isAfter(rango.hasta) && enVista && rangoConsultado) {
            pagosRango = agregar(pagosRango, nuevo)
            corteRango = null
        }
        // El mes a la vista se vuelve a pedir.
        if (pestana == Pestana.MES && nuevo.fecha.startsWith(mes.toString()) && enVista)
            cargarMes()
        // El resumen del mes en curso también se vuelve a pedir.
        if (nuevo.fecha.startsWith(YearMonth.now(ZONA).toString())) cargarMesInicio()
        // Se agrega a la vista del mes guardado si aún no está.
        pagosMm?.takeIf { nuevo.fecha.startsWith(mesMm.toString()) }?.let { lista ->
            if (lista.none { it.id == nuevo.id }) pagosMm = listOf(nuevo) + lista
        }
        if (fechaPg != FechaPg.HOY && f != null) {
            val (desde, hasta) = periodoPg()
            if (!f.isBefore(desde) && !f.isAfter(hasta)) {
                pagosPg = agregar(pagosPg, nuevo)
                cortePg = null
            }
        }
    }

    /**
     * Returns a new list with the payment at the front, then removes duplicates by id (the first
     * one kept wins), then sorts by date and id, newest first. The input list is never modified.
     */
    private fun agregar(lista: List<Pago>, pago: Pago): List<Pago> {
        // Si el pago llega sin nota, conserva la que ya tenía en la lista.
        val conNota = if (pago.nota != null) pago
                      else pago.copy(nota = lista.find { it.id == pago.id }?.nota)
        // Sin repetidos por id; gana el recién llegado.
        return (listOf(conNota) + lista).distinctBy { it.id }
            .sortedWith(compareByDescending<Pago> { it.fecha }.thenByDescending { it.id })
    }

    /**
     * Cancelling first stops a pending timer from clearing a payment that arrives later.
     */
    fun limpiarPago() {
        limpiarJob?.cancel()
        pago = null
    }

    fun solicitarNequi(nombre: String, alTerminar: (Boolean) -> Unit) {
        val token = config.tokenPunto ?: return
        if (nombre.isBlank()) { error = "Escriba el nombre del negocio tal cual aparece en Nequi Negocios."; return }
        guardandoNequi = true; error = null
        viewModelScope.launch {
            val ok = try {
                // Points and the owner's own data are only reloaded after the save succeeds.
                withContext(Dispatchers.IO) { SolicitarNequiRequest(this@MainViewModel, token, nombre)() }
                cargarYo(); cargarPuntos(); true
            } catch (e: Exception) { manejarError(e, mensaje = "No se pudo guardar. Revise el internet."); false }
            guardandoNequi = false; alTerminar(ok)
        }
    }

    // ───────────── Multi-negocio ─────────────
    fun cargarPuntos() {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        viewModelScope.launch { cargarPuntos(token) }
    }

    internal fun ponerPuntos(lista: List<PuntoCuenta>) {
        puntos = lista
        val activos = lista.count { it.anuncia }
        // The point is named only when more than one point is announcing.
        config.nombrarPunto = activos > 1
        // If the filtered point is no longer in the list, the filter is dropped.
        filtroPunto?.let { id -> if (lista.none { it.id == id }) filtroPunto = null }
        // Pide la foto de cada punto.
        config.tokenPunto?.let { t -> lista.forEach { cargarFotoNegocio(t, it.id, it.tieneFoto, it.fotoVersion) } }
    }

    fun anunciar(id: Long, siSuena: Boolean) {
        val token = config.tokenPunto ?: return
        // The list is updated before the server answers so the switch moves at once; on failure
        // the full list is reloaded to undo the guess.
        puntos = puntos.map { p -> if (p.id == id) p.copy(anuncia = siSuena) else p }
        viewModelScope.launch {
            try {
                ponerPuntos(withContext(Dispatchers.IO) { api.anunciar(token, id, siSuena) })
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo cambiar. Revise el internet."); cargarPuntos()
            }
        }
    }

    // Cambia solo el banco de esa ruta; los demás bancos activos del punto
    // quedan como estaban.
    fun anunciarBanco(id: Long, ruta: String, siSuena: Boolean, alTerminar: (String) -> Unit = {}) {
        val token = config.tokenPunto ?: return
        // Optimistic change limited to the matching route; a point with no banks is left
        // untouched.
        puntos = puntos.map { p ->
            if (p.id != id) p
            else p.copy(bancos = p.bancos?.let { b ->
                b.copy(activos = b.activos.map {
                    if (it.ruta == ruta) it.copy(suena = siSuena) else it
                })
            })
        }
        viewModelScope.launch {
            try {
                ponerPuntos(withContext(Dispatchers.IO) { api.anunciar(token, id, siSuena, ruta) })
                alTerminar(if (siSuena) "Ese banco suena aquí" else "Ese banco ya no suena aquí")
            } catch (e: Exception) {
                manejarError(e, true)
                alTerminar("No se pudo cambiar. Revise el internet.")
                cargarPuntos()
            }
        }
    }

    // Quita el banco de esa ruta del punto y vuelve a cargar el QR.
    fun quitarBanco(id: Long, ruta: String, alTerminar: (String) -> Unit) {
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            val texto = try {
                ponerPuntos(withContext(Dispatchers.IO) {
                    api.quitarBanco(token, id, ruta)
                })
                // The QR is reloaded only after the removal succeeds.
                cargarQr()
                "Banco quitado"
            } catch (e: Exception) {
                manejarError(e, true)
                "No se pudo quitar el banco."
            }
            alTerminar(texto)
        }
    }

    // Ventana "punto": id == null abre el alta nueva; un número
    // abre la edición de ese negocio. `guardandoPunto` bloquea el cierre
    // mientras el servidor responde.
    fun abrirVentanaPunto(id: Long?) {
        if (id == null) { abrirAlta(); return }
        erroresPunto = emptyMap()
        ventanaPunto = id
        if (cuenta?.telefono == null) cargarYo()
        // The point is loaded if the list does not yet contain it, so the edit window can fill its
        // fields.
        if (puntos.none { it.id == id }) cargarPuntos()
    }

    fun cerrarVentanaPunto() {
        if (guardandoPunto) return
        ventanaPunto = null
        erroresPunto = emptyMap()
    }

    fun limpiarErrorPunto(campo: String) {
        // Editing any field also clears the general message, since it may no longer apply.
        if (campo in erroresPunto || "general" in erroresPunto) {
            erroresPunto = erroresPunto - campo - "general"
        }
    }

    // Valida el formulario y manda alta o edición al servidor.
    // `alTerminar(true)` avisa a la pantalla que todo quedó bien; si hay
    // errores, se muestran en la ventana sin cerrarla.
    fun guardarPunto(id: Long?, datos: DatosPunto, alTerminar: (Boolean) -> Unit) {
        // Re-entry is blocked while a save is in flight, so a second tap cannot send a duplicate
        // create or edit.
        if (guardandoPunto) return
        val errores = FormularioPunto.revisar(datos)
        if (errores.isNotEmpty()) { erroresPunto = errores; return }
        // Validation runs before the token check, so field errors still show without a session;
        // with no token the save is silently dropped and alTerminar is never called.
        val token = config.tokenPunto ?: return
        // Captured before the request so the rename check compares against the name shown before
        // this save.
        val actual = puntos.find { it.id == id }
        guardandoPunto = true
        erroresPunto = emptyMap()
        viewModelScope.launch {
            var ok = false
            // Id del punto recién creado: si no trae nombre de Nequi, se abre
            // el asistente de bancos para ese punto.
            var nuevoId: Long? = null
            try {
                val principal = withContext(Dispatchers.IO) {
                    val creado = Ref.ObjectRef<Long>()
                    val actualServidor = guardarPunto(id, token, datos, actual, creado)
                    nuevoId = creado.element
                    if (id == null) {
                        actualServidor
                    } else {
                        // Si se renombró el punto del teléfono, se devuelve
                        // para actualizar la configuración.
                        val nombre = datos.nombre.trim()
                        // A pair is returned only when this phone's own point was renamed;
                        // otherwise null skips the config update.
                        if (config.puntoId == id && actual?.nombre != nombre) id to nombre else null
                    }
                }

                // The assistant opens only for a new point created without a Nequi name.
                nuevoId?.takeIf { datos.nombreNequi.isBlank() }?.let {
                    abrirAsistenteBanco(it, datos.nombre.trim())
                }
                if (principal != null) {
                    config.puntoId = principal.first
                    config.nombrePunto = principal.second
                    leerRoles()
                    refrescar()
                }
                cargarPuntos()
                cargarYo()
                if (perfil != null) cargarPerfil()
                ok = true
            } catch (e: ApiObberix.ErrorApi) {
                // Server field errors are mapped onto the form; a 401 is also passed to the
                // general error handler.
                erroresPunto = FormularioPunto.deServidor(e.error, e.codigo, e.cuerpo.optJSONObject("campos"))
                if (e.codigo == 401) manejarError(e)
            } catch (_: Exception) {
                erroresPunto = mapOf("general" to "No hay conexión con el servidor. No se guardó; intente de nuevo.")
            }
            // The flag is cleared before the window closes, because cerrar-style checks on
            // guardandoPunto would otherwise still block it.
            guardandoPunto = false
            if (ok) { ventanaPunto = null }
            alTerminar(ok)
        }
    }

    fun cambiarAlta(negocio: AltaNegocio) { alta = negocio; errorAlta = null }
    fun abrirAlta() {
        errorAlta = null; alta = AltaNegocio()
        if (cuenta?.telefono == null) cargarYo()
    }

    // Cierra el alta, salvo mientras se está guardando.
    fun cerrarAlta() {
        if (guardandoPunto) return
        alta = null
        errorAlta = null
    }

    // Alta: guarda el borrador si sus dos etapas lo permiten y hay token.
    fun guardarAlta() {
        val borrador = alta ?: return
        if (guardandoPunto) return
        // Both stages, datos and contacto, must allow saving; the draft data is only built after these
        // checks and the token check pass.
        if (!AltaNegocioLogica.estadoDatos(borrador).puede) return
        if (!AltaNegocioLogica.estadoContacto(borrador).puede) return
        val token = config.tokenPunto ?: return
        val datos = AltaNegocioLogica.datos(borrador)

        // guardandoPunto is set before launching so a second tap returns early; cerrarAlta also
        // refuses to close while it is true.
        guardandoPunto = true; errorAlta = null
        viewModelScope.launch {
            guardarAltaBloque(borrador, token, datos)
        }
    }

    // Deja el asistente de un negocio nuevo y vuelve al paso de contacto del alta.
    fun volverAlContacto() {
        val asis = asistente
        if (asis == null) return
        if (!asis.nuevo) return
        // The proof-watching job is cancelled before dropping the assistant so it does not keep
        // running for an assistant that no longer exists.
        vigilaPruebaJob?.cancel()
        asistente = null
        erroresBanco = emptyMap()
        // Sin borrador, se arma uno con el punto y el nombre del asistente.
        alta = (alta ?: AltaNegocio(creado = asis.puntoId,
            nombre = asis.nombrePunto)).copy(paso = "contacto")
    }

    // Tocaron en el mapa: consulta al servidor la dirección de ese punto.
    fun direccionDeUbicacion(lat: Double, lon: Double, alTerminar: (DireccionUbicacion?, String?) -> Unit) {
        val token = config.tokenPunto ?: return
        direccionDeUbicacion(token, lat, lon, alTerminar)
    }

    // Abre el asistente de bancos de un negocio. [reemplaza] es la ruta del
    // banco activo a cambiar; [banco], si está en el catálogo y no es Nequi,
    // lleva directo al paso del correo.
    fun abrirAsistenteBanco(id: Long, nombre: String? = null, adicional: Boolean = false, reemplaza: String? = null, banco: String? = null) {
        val negocio = puntos.find { it.id == id }
        val cuentas = negocio?.bancos?.activos ?: emptyList()
        // When reemplaza matches no active account, reemplazada is null, so reemplaza is stored as
        // null and tarjetasCuentas lists every active card joined with " y ".
        val reemplazada = if (reemplaza != null) cuentas.find { it.ruta == reemplaza } else null
        erroresBanco = emptyMap()
        conCatalogo {
            // bancoDirecto needs all three conditions: a bank given, not "nequi", and found in the
            // freshly loaded catalogue. Nequi always starts at the "banco" step so the medium can
            // be chosen.
            val bancoDirecto = banco != null && banco != "nequi" && catalogoBancos?.banco(banco) != null
            asistente = AsistenteBanco(
                puntoId = id,
                nombrePunto = negocio?.nombre ?: nombre ?: "su negocio",
                paso = if (bancoDirecto) "correo" else "banco",
                cambia = !adicional && cuentas.isNotEmpty(),
                actual = reemplazada?.nombreTarjeta ?: cuentas.joinToString(" y ") { it.nombreTarjeta },
                banco = if (bancoDirecto) banco else null,
                medio = if (bancoDirecto) "correo" else null,
                agregar = adicional && cuentas.isNotEmpty(),
                reemplaza = reemplazada?.ruta,
            )
        }
    }

    // Agrega por Nequi un medio más a un banco activo del negocio. Si ya hay
    // una solicitud en curso que no fue rechazada, avisa y no sigue.
    fun agregarMedio(id: Long, ruta: String, medio: String, avisar: (String) -> Unit) {
        val negocio = puntos.find { it.id == id } ?: return
        val cuentas = negocio.bancos?.activos
        if (cuentas == null) return
        val cuenta = cuentas.find { it.ruta == ruta } ?: return
        val solicitud = negocio.bancos?.solicitud
        // A pending or approved request blocks adding a medium; only a missing or "rechazada"
        // request lets the flow continue.
        if (solicitud != null && solicitud.estado != "rechazada") {
            avisar("Primero termine o cancele lo que está configurando en este negocio.")
            return
        }
        erroresBanco = emptyMap()
        conCatalogo {
            asistente = AsistenteBanco(
                puntoId = id,
                nombrePunto = negocio.nombre,
                paso = if (medio == "sms") "nombre" else "correo",
                actual = cuenta.nombreTarjeta,
                banco = "nequi",
                medio = medio,
                tarjeta = cuenta.ruta,
                tiene = true
            )
        }
    }

    // Retoma en el asistente la solicitud abierta del negocio; sin solicitud,
    // abre el asistente desde el inicio.
    fun continuarBanco(id: Long) {
        val negocio = puntos.find { it.id == id } ?: return
        val solicitud = negocio.bancos?.solicitud
        // Without an open request this behaves exactly like opening the assistant for the business
        // with default arguments.
        if (solicitud == null) { abrirAsistenteBanco(id); return }
        erroresBanco = emptyMap()
        conCatalogo {
            asistente = AsistenteBanco(
                puntoId = id,
                nombrePunto = negocio.nombre,
                paso = AsistenteBancoLogica.pasoDe(solicitud),
                cambia = solicitud.cambia,
                banco = solicitud.banco,
                medio = solicitud.medio,
                // Una solicitud rechazada no se retoma.
                solicitud = solicitud.takeIf { it.estado != "rechazada" },
                tiene = solicitud.tieneNequi,
                tarjeta = solicitud.tarjeta,
                reemplaza = solicitud.reemplaza,
                correo = solicitud.correo ?: "",
                // Sin permiso registrado con Gmail, la espera cuenta desde ahora.
                permisoDesde = if (solicitud.permisoEn == null && solicitud.proveedor == "gmail")
                    System.currentTimeMillis() else 0L
            )
            // Si el paso retomado es uno vigilado, arranca la vigilancia de la prueba.
            if (VIGILADOS.contains(asistente?.paso)) vigilarPrueba()
        }
    }

    // El asistente necesita el catálogo de bancos: lo baja del servidor si aún
    // no está y solo entonces sigue. Si algo falla, avisa del error.
    internal fun conCatalogo(hacer: () -> Unit) {
        // When the catalogue is already loaded, hacer runs at once and synchronously; otherwise it
        // runs later on the main coroutine, only after the download succeeds, and never runs if
        // loading fails.
        if (catalogoBancos != null) { hacer(); return }
        viewModelScope.launch {
            try {
                // The catalogue is fetched off the main thread; the result is stored before hacer
                // runs, because the callers' blocks read catalogoBancos through
                // catalogoBancos?.banco.
                catalogoBancos = withContext(Dispatchers.IO) { CatalogoBancosRequest(this@MainViewModel)() }
                hacer()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No hay conexión con el servidor. Revise el internet.")
            }
        }
    }

    // Nequi pasa a escoger el medio; otro banco del catálogo va al correo.
    fun escogerBanco(id: String) {
        val asis = asistente ?: return
        // A bank id missing from the catalogue, or a catalogue not loaded yet, leaves the
        // assistant unchanged.
        if (catalogoBancos?.banco(id) == null) return
        erroresBanco = emptyMap()
        asistente = if (id == "nequi")
            asis.copy(paso = "medio", banco = id, medio = null)
        else
            asis.copy(paso = "correo", banco = id, medio = "correo")
    }

    // SMS pasa al paso "tiene"; cualquier otro medio va al correo.
    fun escogerMedio(medio: String) {
        val asis = asistente ?: return
        erroresBanco = emptyMap()
        asistente = if (medio == "sms")
            asis.copy(paso = "tiene", medio = medio)
        else
            asis.copy(paso = "correo", medio = "correo")
    }

    // Correo tecleado en el asistente, con tope de 200 caracteres.
    fun ponerCorreoAsis(texto: String) {
        val asis = asistente ?: return
        erroresBanco = emptyMap()
        // take(200) truncates silently: a 250-character input keeps its first 200 characters.
        asistente = asis.copy(correo = texto.take(200))
    }

    fun pasoBanco(paso: String) {
        val a = asistente ?: return; erroresBanco = emptyMap()
        // Going back to the bank choice stops watching and clears the request, test, answer and
        // address so the wizard starts fresh.
        if (paso == "banco") vigilaPruebaJob?.cancel()
        asistente = when (paso) {
            "banco" -> a.copy(paso = paso, solicitud = null, pruebaVista = null, tiene = null, revision = null, correo = "")
            "gmailPermiso" -> a.copy(paso = paso, permisoDesde = a.permisoDesde.takeIf { it > 0 } ?: System.currentTimeMillis())
            else -> a.copy(paso = paso)
        }
        if (paso in VIGILADOS) vigilarPrueba()
    }

    /**
     * Clearing any field also drops the general error, since it may refer to the same input.
     */
    fun limpiarErrorBanco(campo: String) { if (campo in erroresBanco || "general" in erroresBanco) erroresBanco = erroresBanco - campo - "general" }

    fun tieneNequi(valor: String) { val a = asistente ?: return; erroresBanco = emptyMap()
        // "nose" sends the user to "seguro" without recording an answer; anything other than "si"
        // counts as not having Nequi.
        asistente = if (valor == "nose") a.copy(paso = "seguro") else a.copy(paso = "nombre", tiene = valor == "si")
    }

    fun olvidarRevisionNombre() {
        revisaNombreJob?.cancel(); revisandoNombre = false; erroresBanco = emptyMap()
        asistente?.takeIf { it.revision != null }?.let { asistente = it.copy(revision = null) }
    }

    fun enviarNombreNequi(texto: String) {
        val a = asistente ?: return
        // Prevents a second save while one is still in flight.
        if (guardandoBanco) return
        // An unknown answer (null) is treated as having Nequi.
        val n = AsistenteBancoLogica.limpiarNombre(texto); val tiene = a.tiene != false
        if (n.length < 2) { erroresBanco = mapOf("nombreNequi" to if (tiene) "Escriba el nombre tal cual sale en Nequi." else "Escriba el nombre de su negocio."); return }
        val t = config.tokenPunto ?: return
        guardandoBanco = true; erroresBanco = emptyMap()
        viewModelScope.launch {
            try {
                val b = withContext(Dispatchers.IO) { pedirBancoNequi(t, a, n) }
                // The result is applied only if the wizard still shows the same point, so a reply
                // that arrives after the user switched points is dropped; the point list is
                // reloaded either way.
                if (asistente?.puntoId == a.puntoId) { asistente = asistente?.copy(solicitud = b, paso = if (tiene) "numero" else "crear"); if (tiene) vigilarPrueba() }; cargarPuntos()
            } catch (e: ApiObberix.ErrorApi) {
                erroresBanco = mapOf(if (e.error == "nombre_nequi_invalido") "nombreNequi" to AsistenteBancoLogica.deServidor(
                    e.error, e.codigo, a) else "general" to AsistenteBancoLogica.deServidor(e.error, e.codigo, a))
                // When the name already belongs to another point, the availability check runs at
                // once with no delay.
                if (e.error == "ya_es_de_otro") revisarNombreNequi(n, 0)
                if (e.codigo == 401) manejarError(e)
            } catch (_: Exception) { erroresBanco = mapOf("general" to "No hay conexión con el servidor. No se guardó; intente de nuevo.") }
            guardandoBanco = false
        }
    }

    var revisandoNombre by mutableStateOf(false)
        internal set
    private var revisaNombreJob: Job? = null
    fun revisarNombreNequi(texto: String, esperaMs: Long = 400) {
        revisaNombreJob?.cancel(); val a = asistente ?: return; val n = AsistenteBancoLogica.limpiarNombre(texto)
        val t = config.tokenPunto ?: return
        if (n.length < 2) { asistente = a.copy(revision = null); revisandoNombre = false; return }
        revisandoNombre = true; revisaNombreJob = viewModelScope.launch { revisarNombreNequi(esperaMs, a, t, n) }
    }

    fun necesitoAyuda(motivo: String? = null) { val a = asistente ?: return; erroresBanco = emptyMap(); motivoAyuda = motivo ?: motivoAyuda
        // The screenshot is captured only on entry; a repeat call keeps the one taken before.
        if (a.paso != "necesito") capturaAyuda = if (a.paso == "crear") imagenCrear else null
        // pasoAntes keeps the step before help was first opened, so calling this again while
        // already on "necesito" does not overwrite it with "necesito".
        asistente = a.copy(paso = "necesito", pasoAntes = if (a.paso == "necesito") a.pasoAntes else a.paso) }

    fun yaCreeReenvio() = yaConfigureBanco()
    fun gmailAbiertoAsis() { asistente = asistente?.copy(gmailAbierto = true) }

    fun continuarCorreo() {
        val a = asistente ?: return; val c = a.correo.trim().lowercase(); val p = CorreoLogica.tipo(c)
        if (p != "gmail" && p != "icloud") return; val m = if (p == "icloud") "icloud" else "gmailModo"
        // If an active request for this same address and bank already exists, it moves straight to
        // the next screen without saving again.
        if (a.solicitud?.takeIf { it.estado != "rechazada" && it.medio == "correo" && it.correo == c && it.banco == a.banco } != null) { asistente = a.copy(paso = m); return }
        if (guardandoBanco) return; val t = config.tokenPunto ?: return
        guardandoBanco = true; erroresBanco = emptyMap()
        viewModelScope.launch {
            try {
                val b = withContext(Dispatchers.IO) { PedirBancoCorreoRequest(this@MainViewModel, t, a, c, p)() }
                if (asistente?.puntoId == a.puntoId) asistente = asistente?.copy(solicitud = b, paso = m, gmailAbierto = false); cargarPuntos()
            } catch (e: Exception) {
                val s = (e as? ApiObberix.ErrorApi)?.error
                erroresBanco = mapOf("correo" to when (s) { "correo_invalido" -> "Revise el correo: le falta algo. Debe verse así: nombre@gmail.com"; "ya_activo" -> "Ese correo ya avisa en este negocio."
                    "ya_es_de_otro" -> "Ese correo ya avisa en otro negocio. Escríbanos por WhatsApp y lo revisamos."; null -> "No hay conexión con el servidor. Inténtelo otra vez."
                    else -> "No se pudo guardar. Inténtelo otra vez." })
                manejarError(e, true)
            }; guardandoBanco = false
        }
    }

    var imagenCrear: Pair<Int, Int>? = null
    var motivoAyuda by mutableStateOf<String?>(null)
    var nombreEnNequi by mutableStateOf("")
    // Imagen de evidencia del caso: (número, total). Solo se anota en el caso
    // si el formulario venía del paso "crear".
    private var capturaAyuda: Pair<Int, Int>? = null

    // Crea el caso de ayuda con el motivo elegido. Si el asistente no está en
    // "necesito", el paso actual se guarda como pasoAntes del caso.
    fun pedirCaso(motivo: String?) {
        val a = asistente ?: return
        if (guardandoBanco) return
        if (motivo == null) {
            erroresBanco = mapOf("general" to "Toque lo que más se parece a lo que le pasa.")
            return
        }
        val nombre = if (motivo in AsistenteBancoLogica.MOTIVOS_CON_NOMBRE)
            AsistenteBancoLogica.limpiarNombre(nombreEnNequi)
        else
            null
        if (nombre != null && nombre.length < 2) {
            erroresBanco = mapOf("nombreEnNequi" to "Escriba el nombre tal cual sale en Nequi.")
            return
        }
        // Without a point token nothing is sent and no message is shown. This happens before the
        // flag is set, so nothing stays locked.
        val tk = config.tokenPunto ?: return
        // Outside "necesito" the stored image is dropped, so the image note can only come through
        // when the case is asked from "necesito" and that step's pasoAntes is already "crear".
        if (a.paso != "necesito") capturaAyuda = null
        val conAntes = if (a.paso != "necesito") a.copy(pasoAntes = a.paso) else a
        val imagen = capturaAyuda
            ?.takeIf { conAntes.pasoAntes == "crear" }
            ?.let { " · imagen ${it.first} de ${it.second}" }
            ?: ""
        val paso = AsistenteBancoLogica.paraCaso(conAntes)?.let {
            // The image note goes only on the label of the step the user came from. If paraCaso
            // gives another text, it is left as is.
            if (it == AsistenteBancoLogica.etiquetaPaso(conAntes.pasoAntes)) it + imagen else it
        }
        guardandoBanco = true
        viewModelScope.launch {
            try {
                val c = withContext(Dispatchers.IO) {
                    pedirCaso(tk, a, motivo, paso, nombre)
                }
                // Solo se actualiza si sigue abierto el mismo punto.
                if (asistente?.puntoId == a.puntoId) {
                    asistente = conAntes.copy(paso = "caso", caso = c, motivoCaso = motivo)
                }
                // The form is cleared even when the point changed, because the case was still
                // created on the server.
                motivoAyuda = null
                nombreEnNequi = ""
            } catch (e: Exception) {
                erroresBanco = 
                    mapOf(
                        "general" to if (e is ApiObberix.ErrorApi)
                            "No se pudo enviar. Inténtelo otra vez."
                        else
                            "No hay conexión con el servidor. Inténtelo otra vez."
                    )
                
                manejarError(e, true)
            }
            // Reached after success and after failure, so a failed send never leaves the button
            // blocked.
            guardandoBanco = false
        }
    }

    // Avisa por qué otro banco paga el cliente, con su celular para localizarlo.
    fun avisarOtroBanco(
        banco: String?,
        cual: String,
        nombre: String,
        telefono: String,
        autoriza: Boolean
    ) {
        // Spaces and dashes are dropped before checking, so "300 123-4567" becomes "3001234567"
        // and passes.
        val tel = telefono.filter { it.isDigit() }
        val fallo = when {
            banco == null -> "Toque el banco de su cuenta."
            !Regex("^3\\d{9}$").matches(tel) -> "El celular debe tener 10 dígitos y empezar por 3."
            !autoriza -> "Para escribirle necesitamos su autorización."
            else -> null
        }
        if (fallo != null) {
            erroresBanco = mapOf("general" to fallo)
            return
        }
        // Validation runs first, so input errors show even while another send is in progress.
        if (guardandoBanco) return
        guardandoBanco = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // banco cannot be null here, because the check above returns first.
                    AvisarOtroBanco(this@MainViewModel, banco, cual, nombre, tel).ejecutar()
                }
                // Copies the current assistant, not the one from the start. If it was closed
                // meanwhile, it stays null.
                asistente = asistente?.copy(paso = "otroListo")
                erroresBanco = emptyMap()
            } catch (_: Exception) {
                // Se conserva todo para reintentar con un toque.
                erroresBanco = mapOf("general" to "No se pudo enviar. Inténtelo otra vez.")
            }
            guardandoBanco = false
        }
    }

    // Envío en curso de un interesado; evita mandarlo dos veces.
    var enviandoInteresado by mutableStateOf(false)

    fun avisarInteresado(
        banco: String,
        cual: String,
        nombre: String,
        telefono: String,
        alTerminar: (Boolean) -> Unit
    ) {
        if (enviandoInteresado) return
        enviandoInteresado = true
        error = null
        viewModelScope.launch {
            val ok = try {
                withContext(Dispatchers.IO) {
                    AvisarInteresado(this@MainViewModel, banco, cual, nombre, telefono).ejecutar()
                }
                true
            } catch (e: ApiObberix.ErrorApi) {
                error = if (e.codigo == 429)
                    "Demasiados intentos. Espere 10 minutos."
                else
                    "No se pudo enviar. Inténtelo otra vez."
                false
            } catch (_: Exception) {
                error = "No hay conexión con el servidor. Revise el internet."
                false
            }
            // The flag is cleared before the callback, so the callback may start a new send.
            enviandoInteresado = false
            alTerminar(ok)
        }
    }

    // Pide ayuda directa para el punto y abre WhatsApp con el mensaje que
    // devuelve el servidor.
    fun pedirAyudaBanco(abrir: (telefono: String, mensaje: String) -> Unit) {
        val a = asistente ?: return
        val tk = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                val ayuda = withContext(Dispatchers.IO) { pedirAyudaBanco(tk, a) }
                // Copies the current assistant, so a point closed during the request is not
                // reopened.
                asistente = asistente?.copy(paso = "ayuda")
                // Si el servidor no manda el WhatsApp, se usa el del catálogo.
                abrir(
                    ayuda.optString("whatsapp", catalogoBancos?.whatsapp ?: ""),
                    ayuda.optString("mensaje")
                )
                // Reloads points after asking for help, because the request can change their state
                // on the server.
                cargarPuntos()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo pedir la ayuda. Escríbanos por WhatsApp.")
            }
        }
    }

    fun yaConfigureBanco() {
        val a = asistente ?: return
        val t = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ConfigurarBancoRequest(this@MainViewModel, t, a)() }
                // Prefers the current wizard state, because it may have changed during the save.
                // configuradoEn is stamped only once, and an earlier value is kept.
                val sol = (asistente?.solicitud ?: a.solicitud)?.let {
                    if (it.configuradoEn == null) it.copy(configuradoEn = Instant.now().toString())
                    else it
                }
                // If the wizard was closed during the save, it stays null.
                asistente = asistente?.copy(paso = "prueba", solicitud = sol)
                vigilarPrueba()
                cargarPuntos()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo guardar. Revise el internet.")
            }
        }
    }

    /** Vigila la solicitud configurada hasta que el banco quede activo o se confirme. */
    private var vigilaPruebaJob: Job? = null
    private val VIGILADOS = listOf("correos", "correoSoporte", "numeros", "numero",
                                   "prueba", "gmailPermiso")
    /**
     * Polls every 4 s while the wizard stays on a watched step and has no active bank. Any
     * previous poll is cancelled first, so only one loop runs at a time.
     */
    private fun vigilarPrueba() {
        vigilaPruebaJob?.cancel()
        val t = config.tokenPunto ?: return
        vigilaPruebaJob = viewModelScope.launch {
            while (true) {
                try {
                    val a = asistente ?: return@launch
                    if (a.paso !in VIGILADOS || a.activo != null) return@launch
                    // En gmailPermiso se detiene al llegar el permiso.
                    if (a.paso == "gmailPermiso" && a.solicitud?.permisoEn != null) return@launch
                    // The wizard state is read again after the network call, because it may have
                    // been closed or moved to another step while the call was running.
                    val s = withContext(Dispatchers.IO) { BancosPuntoRequest(this@MainViewModel, t, a)() }
                    val actual = asistente
                    if (actual == null || actual.paso !in VIGILADOS) return@launch
                    if (actual.paso == "gmailPermiso") {
                        // Solo cuenta la respuesta si es la misma solicitud del asistente.
                        val sol = s.solicitud
                            .takeIf { it?.id == actual.solicitud?.id && it != null }
                        if (sol != null) asistente = actual.copy(solicitud = sol)
                        // Without the permission timestamp it keeps polling. Once the timestamp
                        // arrives the loop ends.
                        if (sol?.permisoEn == null) {
                            delay(4_000)
                            continue
                        }
                        return@launch
                    }
                    val prev = actual.solicitud
                    // The reply's request is taken when the wizard had none yet, or when the ids
                    // match.
                    val snap = s.solicitud.takeIf {
                        it != null && (prev == null || it.id == prev.id)
                    }
                    // Si la respuesta no trae esta solicitud pero el punto ya tiene activo el
                    // banco que se pidió, se asume que esa era la solicitud.
                    val activo = if (snap == null && prev != null) s.activos.firstOrNull {
                        AsistenteBancoLogica.esLoPedido(it, prev)
                    } else null
                    // A request that matches neither the snapshot nor an active bank becomes null.
                    val sol = snap ?: if (prev != null && activo != null) prev else null
                    val nombre = activo?.nombreTarjeta
                    var nuevo = actual.copy(solicitud = sol,
                        activo = nombre,
                        pruebaVista = prev?.prueba ?: actual.pruebaVista)
                    if (actual.paso == "numero") {
                        // The step advances only if siguienteDeNumero returns one for the
                        // snapshot. A null result keeps the step at "numero".
                        AsistenteBancoLogica.siguienteDeNumero(snap)?.let { nuevo = nuevo.copy(paso = it) }
                    }
                    asistente = nuevo
                    if (activo != null) {                 // ¡ya puede recibir!
                        cargarPuntos()
                        return@launch
                    }
                    if (nuevo.paso == "confirmado") {
                        cargarPuntos()
                        return@launch
                    }
                } catch (e: Exception) {
                    // se reintenta en la próxima vuelta
                }
                delay(4_000)
            }
        }
    }

    fun cancelarSolicitudBanco(id: Long) {
        val t = config.tokenPunto ?: return
        viewModelScope.launch {
            try { withContext(Dispatchers.IO) { cancelarSolicitudBancoAccion(t, id) } }
            catch (e: Exception) { manejarError(e, mensaje = "No se pudo cancelar. Revise el internet.") }
            // The points are reloaded even when the cancel fails, so the list matches the server.
            cargarPuntos()
        }
    }

    fun cerrarAsistenteBanco() {
        // Durante el guardado el asistente no se puede cerrar.
        if (guardandoBanco) return
        // Both jobs are stopped before the wizard is cleared, so no late poll can bring back a
        // closed wizard.
        vigilaPruebaJob?.cancel()
        revisaNombreJob?.cancel()
        asistente = null
        alta = null
        errorAlta = null
        erroresBanco = emptyMap()
        motivoAyuda = null
        nombreEnNequi = ""
        imagenCrear = null
        cargarPuntos()
    }

    /**
     * Cancela un cambio de Nequi pendiente del punto.
     */
    fun cancelarCambioNequi(p: PuntoCuenta) {
        val t = config.tokenPunto ?: return
        // Without a Nequi name there is nothing to cancel, so the call returns without doing
        // anything.
        val nombre = p.nequi.nombre ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { cancelarCambioNequiPunto(t, p, nombre) }
                cargarPuntos()
                cargarYo()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo cancelar el cambio. Revise el internet.")
            }
        }
    }

    /** Ids de los pagos que llegaron y todavía no se han abierto; al abrir uno se quita. */
    val nuevos = mutableStateListOf<Long>()

    var avisoLista by mutableStateOf<List<Pago>>(emptyList())
        private set
    var avisoAbierto by mutableStateOf(false)
        private set
    var avisoAtrasado by mutableStateOf(false)
        private set
    var avisoVuelta by mutableStateOf(0)
        private set

    /**
     * Elimina el punto en el servidor. Si queda otro punto se entra a él;
     * si no, solo se recarga la lista. alTerminar recibe si se cambió de punto.
     */
    fun eliminarPunto(id: Long, alTerminar: (Boolean) -> Unit) {
        // Without a point token nothing is done and alTerminar is never called.
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                val (puntoId, nombre) = withContext(Dispatchers.IO) { api.eliminarPunto(token, id) }
                // The server answers with the point that stays in use; a different id means the
                // current one was removed and the session moves to that one.
                val otro = puntoId != config.puntoId
                if (otro) entrarAPunto(token, puntoId, nombre) else cargarPuntos()
                alTerminar(otro)
            } catch (e: ApiObberix.ErrorApi) {
                // "unico_punto" means this is the only point left, so it cannot be deleted from
                // here.
                error = if (e.error == "unico_punto")
                    "Es su \u00fanico punto. Para darse de baja, escr\u00edbanos por WhatsApp."
                else "No se pudo eliminar (${e.codigo})."
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo eliminar. Revise el internet.")
            }
        }
    }

    /**
     * The previous point's payments, sellers, photo and Nequi data are cleared before loading, so
     * screens never mix data from two points.
     */
    private fun entrarAPunto(token: String, id: Long, nombre: String) {
        guardarNegocio(token, "dueno", id, nombre)
        pagosHoy = emptyList()
        pagosDia = emptyList()
        diasMes = emptyList()
        vendedores = emptyList()
        fotoPunto = null
        nequi = null
        sesionAbierta()
        cargarPuntos()
        cargarVendedores()
    }

    fun cerrarAviso() {
        // The notice job is cancelled before hiding it, so it cannot reopen or keep running
        // afterwards.
        avisoJob?.cancel()
        avisoAbierto = false
    }

    /** Abre el pago a pantalla completa y, con red, pide su detalle. */
    fun abrirPago(p: Pago) {
        nuevos.remove(p.id)
        pagoAbierto = p
        errorNota = null
        // Test payments have no detail on the server.
        if (p.simulado) return
        val token = config.tokenPunto ?: return
        if (!conRed) return
        viewModelScope.launch {
            try {
                val completo = withContext(Dispatchers.IO) { api.pagoDetalle(token, p.id).first }
                // The detail replaces the open payment only if that same payment is still open;
                // the user may have closed it or opened another one meanwhile.
                if (pagoAbierto?.id == p.id) pagoAbierto = completo
            } catch (e: Exception) {
                manejarError(e, true)
            }
        }
    }

    fun cerrarPago() {
        pagoAbierto = null
        errorNota = null
    }

    /** Guarda la nota del pago; sin red o en pagos de prueba solo se pone localmente. */
    fun guardarNota(pagoId: Long, texto: String, alTerminar: (Boolean) -> Unit = {}) {
        // Runs of spaces, tabs or line breaks become one space, e.g. "  hola \n  mundo " becomes
        // "hola mundo".
        val limpio = texto.replace(Regex("\\s+"), " ").trim()
        // Code points are counted instead of chars, so an emoji stored as two chars counts as one
        // letter.
        if (limpio.codePointCount(0, limpio.length) > NotaPago.MAXIMO) {
            errorNota = "M\u00e1ximo 200 letras."
            return
        }
        // Negative ids are treated as local payments and never sent to the server.
        if (conRed && pagoId >= 0L) {
            // Without a token nothing is saved and alTerminar is not called.
            val token = config.tokenPunto ?: return
            guardandoNota = true
            errorNota = null
            viewModelScope.launch {
                val ok = try {
                    val nota = withContext(Dispatchers.IO) { api.guardarNota(token, pagoId, limpio) }
                    ponerNota(pagoId, nota)
                    true
                } catch (e: Exception) {
                    // A 404 means the server no longer accepts notes on this payment.
                    errorNota = if (e is ApiObberix.ErrorApi && e.codigo == 404)
                        "Ya no puede escribir en este pago."
                    else "No se pudo guardar. Revise el internet e intente de nuevo."
                    manejarError(e, true)
                    false
                }
                guardandoNota = false
                alTerminar(ok)
            }
            return
        }
        // Empty text removes the note (null) instead of storing an empty one.
        ponerNota(pagoId, if (limpio.isNotEmpty()) NotaPago(limpio, nombreSaludo ?: "", "") else null)
        alTerminar(true)
    }

    internal fun ponerNota(pagoId: Long, nota: NotaPago?) {
        fun en(list: List<Pago>): List<Pago> {
            // If the payment is absent, the same list is returned, so that state is not replaced.
            if (list.none { it.id == pagoId }) return list
            return list.map { if (it.id == pagoId) it.copy(nota = nota) else it }
        }
        pagosHoy = en(pagosHoy)
        pagosDia = en(pagosDia)
        pagosRango = en(pagosRango)
        pagoAbierto?.takeIf { it.id == pagoId }?.let { pagoAbierto = it.copy(nota = nota) }
        pago?.takeIf { it.id == pagoId }?.let { pago = it.copy(nota = nota) }
    }

    fun cambiarModoAviso(m: ModoAviso) {
        config.modoAviso = m
        modoAviso = m
    }

    fun cambiarVelocidadVoz(v: VelocidadVoz) {
        config.velocidadVoz = v
        velocidadVoz = v
    }

    fun cambiarControlRemoto(permitir: Boolean) {
        config.controlRemoto = permitir
        controlRemoto = permitir
    }

    fun ajustesCambiaron() {
        modoAviso = config.modoAviso
        velocidadVoz = config.velocidadVoz
        vozAvisos = config.vozAvisos
    }

    /** Nombres de los negocios que se pueden decir en el aviso. */
    val negociosQueSuenan: List<String> get() = if (esDueno)
        puntos.filter { it.anuncia }.map { it.nombreParaVoz }
    else negociosVendedor.map { (id, nombre) ->
        pagosHoy.firstOrNull { it.puntoId == id }?.nombreParaVoz ?: nombre
    }

    /**
     * Unless the user chose, the business is named only when more than one business can sound.
     */
    val decirNegocio get() = decirNegocioEscogido ?: (negociosQueSuenan.size > 1)

    /** Muestra de cómo suena el aviso (respeta si se dice quién y qué negocio). */
    val fraseMuestra get() = FrasesAviso.muestra(
        decirQuien,
        if (decirNegocio) negociosQueSuenan.firstOrNull() else null,
    )

    fun escogerSonido(id: String) {
        config.sonidoPago = id
        sonidoPago = id
    }

    /** Con red, reproduce el sonido escogido; un fallo se ignora. */
    fun probarSonido(id: String) {
        if (!conRed) return
        runCatching { SonidoPago.reproducir(getApplication(), id) }
    }

    fun cambiarDecirQuien(si: Boolean) {
        config.decirQuien = si
        decirQuien = si
    }

    fun cambiarDecirNegocio(si: Boolean) {
        config.decirNegocioEscogido = si
        decirNegocioEscogido = si
    }

    // ── Voz ───────────────────────────────────────────────────────────
    fun vozLista(id: String) = id == "telefono" || id in vocesListas

    /**
     * Escoger una voz para los avisos.
     *  - La del celular o una ya instalada se escoge al instante.
     *  - El resto se descarga (pide Wi-Fi antes de bajar si no hay).
     * @return false cuando no hay Wi-Fi para bajarla.
     */
    fun escogerVoz(id: String): Boolean {
        probarSinRed = null
        if (vozLista(id)) {
            // Choosing a voice that is already available cancels any download still in progress.
            descargaVoz?.let {
                DescargaVoces.cancelar(getApplication())
                descargaVoz = null
            }
            ponerVoz(id)
            return true
        }
        // The same voice is already downloading, so it is not started again.
        if (descargaVoz?.id == id && descargaVoz?.fase == DescargaVoz.Fase.BAJANDO) return true
        // Without Wi-Fi this returns false, so the caller can ask before using mobile data.
        DescargaVoces.enWifi(getApplication()) ||
            return false
        bajarVoz(id, conDatos = false)
        return true
    }

    fun bajarVoz(id: String, conDatos: Boolean) {
        // The voice is chosen before the download finishes.
        ponerVoz(id)
        // The phase is BAJANDO when mobile data is allowed or Wi-Fi is present; otherwise it waits
        // for Wi-Fi. Progress starts at 0.
        descargaVoz = DescargaVoz(
            id,
            if (conDatos || DescargaVoces.enWifi(getApplication()))
                DescargaVoz.Fase.BAJANDO else DescargaVoz.Fase.ESPERA_WIFI,
            0,
        )
        // Without network the state is set up but no download is started.
        if (conRed) DescargaVoces.bajar(getApplication(), id, conDatos)
    }

    /** Vuelve a bajar la voz en descarga, o la escogida si no hay ninguna. */
    fun reintentarVoz(): Boolean {
        val id = descargaVoz?.id ?: vozAvisos
        // Retrying only goes ahead on Wi-Fi; otherwise false is returned and nothing changes.
        if (!DescargaVoces.enWifi(getApplication())) return false
        bajarVoz(id, conDatos = false)
        return true
    }

    /** Borra una voz bajada; si era la de los avisos, vuelve la del teléfono. */
    fun borrarVoz(id: String) {
        AlmacenVoces.carpeta(getApplication(), id).deleteRecursively()
        vocesListas = vocesListas - id
        if (vozAvisos == id) ponerVoz("telefono")
    }

    private fun ponerVoz(id: String) {
        config.vozAvisos = id
        vozAvisos = id
        avisarServicioVoz(false)
    }

    /** Pide al servicio que prepare la voz, si está en marcha. */
    internal fun avisarServicioVoz(deNuevo: Boolean) {
        // When offline mode is on or the service is not running, nothing is sent and nothing is
        // queued for later.
        if (conRed && PagoService.enMarcha) {
            val ctx = getApplication<Application>()
            // A failing startService, for example when background starts are not allowed, is
            // swallowed so the caller never sees it.
            runCatching {
                ctx.startService(
                    Intent(ctx, PagoService::class.java)
                        .setAction("com.obberix.app.PREPARAR_VOZ")
                        .putExtra("de_nuevo", deNuevo)
                )
            }
        }
    }

    /** Sigue los avisos de la descarga de voces y se los pasa al servicio. */
    private fun seguirDescargaVoz() {
        val ctx = getApplication<Application>()
        // The WorkManager job of the download is followed for as long as this view model lives.
        viewModelScope.launch { SeguirDescargaVoz(ctx, Ref.ObjectRef(), this@MainViewModel)() }
    }

    // ------------------------------------------------------------------
    //  Administración del punto — dueño
    // ------------------------------------------------------------------

    /** Los celulares del back: lo último que supo el back. */
    var celulares: ApiObberix.Celulares? by mutableStateOf(null)

    fun cargarVendedores() {
        val token = config.tokenPunto
        if (token == null || !config.esDueno) return
        viewModelScope.launch {
            try {
                vendedores = withContext(Dispatchers.IO) { cargarVendedoresDatos(token) }
            } catch (e: Exception) {
                manejarError(e)
            }
        }
        // This runs at once, not after the seller request finishes, so both requests are in flight
        // together. Each one checks the token and owner rule on its own.
        cargarCelulares()
    }

    /**
     * Pide al back los celulares de este punto. Sin conexión se queda lo
     * último que se supo; si el back responde con error, se vacía.
     */
    fun cargarCelulares() {
        val token = config.tokenPunto
        if (token == null || !config.esDueno) return
        viewModelScope.launch {
            celulares = try {
                withContext(Dispatchers.IO) { cargarCelularesApi(token) }
            } catch (e: ApiObberix.ErrorApi) {
                // Un 401 es que la sesión cayó: a la pantalla de entrada.
                if (e.codigo == 401) manejarError(e)
                null
            } catch (e: Exception) {
                // Any failure other than ErrorApi, such as a lost connection, keeps the last known
                // list instead of clearing it. A reply from the back that is an error clears the
                // list instead.
                celulares // sin conexión: se queda lo último
            }
        }
    }

    /**
     * Cierra un celular contra el back y avisa el resultado: null si se pudo,
     * o el mensaje de error.
     */
    fun cerrarCelular(id: Long, alTerminar: (String?) -> Unit = {}) {
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            val error =
                try {
                    withContext(Dispatchers.IO) { CerrarCelularRequest(this@MainViewModel, token, id)() }
                    null
                } catch (e: ApiObberix.ErrorApi) {
                    if (e.codigo == 401) manejarError(e) // sesión vencida: a entrar de nuevo
                    "No se pudo cerrar ese celular (${e.codigo})."
                } catch (e: Exception) {
                    "No hay conexión con el servidor. Revise el internet."
                }
            // Sea o no que se pudo, se vuelve a preguntar al back.
            cargarVendedores()
            // The callback runs on the main thread after the reloads have only been launched, so
            // fresh data may not have arrived yet.
            alTerminar(error)
        }
    }

    fun abrirVentanaVendedor() {
        // The error and the code are cleared before the window shows, so nothing from the previous
        // attempt is displayed.
        errorVendedor = null
        codigoVendedor = null
        ventanaVendedor = true
    }

    fun cerrarVentanaVendedor() {
        // While a seller is being saved the window stays open, and its error text stays as well.
        if (guardandoVendedor) return // no se cierra a media carga
        ventanaVendedor = false
        errorVendedor = null
    }

    fun limpiarErrorVendedor() {
        errorVendedor = null
    }

    fun prepararMuestrasVoces() {
        if (!conRed) return
        val ctx = getApplication<Application>()
        val voces = catalogoVoces?.voces ?: return
        if (!DescargaVoces.conInternet(ctx)) return
        // The downloads run one after another on IO. Each call is made again every time this
        // method is called.
        viewModelScope.launch(Dispatchers.IO) {
            for (v in voces) {
                // Una muestra que falla no detiene las demás.
                runCatching { DescargaVoces.descargar(ctx, v) }
            }
        }
    }

    fun probarVoz(id: String) {
        val ctx = getApplication<Application>()
        // The offline flag is cleared first, so a card only shows the warning for the most recent
        // attempt.
        probarSinRed = null
        if (id == "telefono") {
            // La voz del teléfono la hace sonar el servicio.
            if (PagoService.enMarcha) {
                runCatching {
                    ctx.startService(
                        Intent(ctx, PagoService::class.java)
                            .setAction("com.obberix.app.PROBAR_VOZ")
                            .putExtra("texto", fraseMuestra)
                            .putExtra("voz", id)
                    )
                }
            }
            // The phone voice never sets probarSinRed. If the service is not running, the test
            // does nothing and says nothing.
            return
        }
        val v = catalogoVoces?.voz(id) ?: return
        // The sample plays if it is already on the device or can be fetched. It is marked as
        // unplayable only when both are false.
        if (!MuestraVoz.lista(ctx, v) && !DescargaVoces.conInternet(ctx)) {
            probarSinRed = id // no sonó: la ficha avisa
            return
        }
        viewModelScope.launch(Dispatchers.IO) { probarVozSuspend(ctx, v, id) }
    }

    fun darAcceso(
        nombre: String, telefono: String, duracion: String,
        puntosElegidos: List<Long>, autorizacionTercero: Boolean
    ) {
        // Re-entry guard: a second tap while a save is in flight is ignored, so only one key is
        // created per submission.
        if (guardandoVendedor) return
        val nombreLimpio = nombre.trim()
        val celular = telefono.filter { it.isDigit() }
        errorVendedor = when {
            nombreLimpio.isEmpty() -> "Escriba el nombre del vendedor."
            // After non-digits are dropped, "310 555 1234" becomes "3105551234", which matches: 10
            // digits starting with 3.
            !Regex("^3\\d{9}$").matches(celular) -> "Escriba el celular del vendedor: 10 números, empieza por 3."
            puntosElegidos.isEmpty() -> "Marque al menos un negocio."
            !autorizacionTercero -> "Confirme la autorización del vendedor antes de guardar sus datos."
            else -> null
        }
        if (errorVendedor != null) return
        // Without a point token nothing is sent and guardandoVendedor stays false, but no message
        // is shown.
        val tokenPunto = config.tokenPunto ?: return
        guardandoVendedor = true
        viewModelScope.launch {
            try {
                val (codigo, vendedor) = withContext(Dispatchers.IO) {
                    darAccesoApi(tokenPunto, nombreLimpio, celular, duracion, puntosElegidos, autorizacionTercero)
                }
                // When the server returns no seller, one is built from the local input with 0 and
                // null in the last two fields; either way the code and expiry from the new key
                // override whatever the seller carried.
                codigoVendedor = (vendedor ?: Vendedor(
                    codigo.codigo,
                    nombreLimpio,
                    celular,
                    codigo.accesoHasta,
                    0,
                    null
                )).copy(codigo = codigo.codigo, accesoHasta = codigo.accesoHasta)
                ventanaVendedor = false
                cargarVendedores()
            } catch (e: ApiObberix.ErrorApi) {
                errorVendedor = when (e.error) {
                    "telefono_invalido" -> "Escriba el celular del vendedor: 10 números, empieza por 3."
                    "falta_nombre" -> "Escriba el nombre del vendedor."
                    "no_existe", "negocios_invalidos" -> "Revise los negocios marcados y vuelva a intentar."
                    "sin_puntos" -> "Primero agregue un punto: los vendedores ven los pagos de sus puntos."
                    "falta_autorizacion_tercero" -> "Confirme la autorización del vendedor antes de guardar sus datos."
                    "demasiados_intentos" -> "Demasiados intentos. Espere unos minutos."
                    else -> "No se pudo crear la llave (${e.codigo}). Intente de nuevo."
                }
                // A 401 or a suspended service is also passed to manajarError with the flag set,
                // on top of the message shown in the seller window.
                if (e.codigo == 401 || e.error == "servicio_suspendido") manejarError(e, true)
            } catch (e: Exception) {
                errorVendedor = "No hay conexión con el servidor. No se creó la llave; intente de nuevo."
            }
            // Reached on success and on both failure paths, so the form can be submitted again.
            guardandoVendedor = false
        }
    }

    fun modificarVendedor(
        vendedor: Vendedor, nombre: String, telefono: String, duracion: String?,
        puntosElegidos: List<Long>?, alTerminar: (Boolean) -> Unit
    ) {
        val tokenPunto = config.tokenPunto ?: return
        val celular = telefono.filter { it.isDigit() }
        when {
            nombre.isBlank() -> { error = "Escriba el nombre del vendedor."; return }
            !Regex("^3\\d{9}$").matches(celular) ->
                { error = "Escriba el celular del vendedor: 10 números, empieza por 3."; return }
            // Null means the businesses are left unchanged; an empty list is rejected, since
            // removing all access goes through Quitar.
            puntosElegidos != null && puntosElegidos.isEmpty() ->
                { error = "Marque al menos un negocio. Para quitarle todo el acceso, use Quitar."; return }
        }
        error = null
        viewModelScope.launch {
            var ok = true
            try {
                withContext(Dispatchers.IO) {
                    modificarVendedorApi(tokenPunto, vendedor, nombre, celular, duracion, puntosElegidos)
                }
                cargarVendedores()
            } catch (e: Exception) {
                ok = false
                manejarError(e, mensaje = "No se pudo guardar. Revise el internet.")
            }
            // Called after both success and failure; ok is false only when saving or reloading the
            // list threw.
            alTerminar(ok)
        }
    }

    /** Cierra el código del vendedor y refresca la lista desde el servidor */
    fun cerrarCodigoVendedor() {
        codigoVendedor = null
        cargarVendedores()
    }

    /** Pide al servidor una llave nueva para el vendedor y la muestra. */
    fun llaveNueva(vendedor: Vendedor) {
        val tokenPunto = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                val (codigo, vendedorActualizado) = withContext(Dispatchers.IO) {
                    llaveNueva(tokenPunto, vendedor)
                }
                // Falls back to the seller passed in when the server sends no updated one.
                val actualizado = vendedorActualizado ?: vendedor
                codigoVendedor = actualizado.copy(codigo = codigo.codigo, accesoHasta = codigo.accesoHasta)
                cargarVendedores()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo dar la llave nueva. Revise el internet.")
            }
        }
    }

    fun olvideClave(documento: String, telefono: String, alTerminar: (Boolean) -> Unit) {
        val doc = documento.filter { it.isDigit() }
        val cel = telefono.filter { it.isDigit() }
        // Only the digit count is checked, so "12.345" passes with 5 digits.
        if (doc.length < 5) { error = "Escriba su cédula o NIT."; return }
        if (!Regex("^3\\d{9}$").matches(cel)) { error = "Escriba el celular: 10 números, empieza por 3."; return }
        error = null
        viewModelScope.launch {
            var ok = false
            try { withContext(Dispatchers.IO) { olvideClaveApi(doc, cel) }; ok = true }
            catch (e: ApiObberix.ErrorApi) {
                // A 429 is treated as a repeat of a request already received, so it gets a waiting
                // message instead of a retry prompt; ok stays false.
                error = if (e.codigo == 429) "Ya recibimos su solicitud. Espere nuestra llamada."
                        else "No se pudo enviar. Intente de nuevo."
            }
            catch (e: Exception) { error = "No hay conexión con el servidor. Revise el internet." }
            alTerminar(ok)
        }
    }

    // Se consulta durante la descarga para poder abortarla.
    @Volatile
    internal var cancelarDescarga = false

    var actualizacionObligada by mutableStateOf(false)
        private set

    // Pospone el aviso, salvo que la actualización sea obligada.
    fun posponerAvisoActualizacion() {
        // A mandatory update cannot be postponed; the notice stays open.
        if (actualizacionObligada) return
        avisoActualizacion?.let { config.posponerAvisoActualizacion(it.versionCode) }
        avisoActualizacion = null
    }

    // Cierra el aviso al ir a actualizar; si no es obligada, cuenta como posponer.
    fun cerrarAvisoParaActualizar() {
        avisoActualizacion?.let {
            if (!actualizacionObligada) config.posponerAvisoActualizacion(it.versionCode)
        }
        avisoActualizacion = null
    }

    fun quitarAcceso(v: Vendedor, alTerminar: (Boolean) -> Unit = {}) {
        // Without a point token nothing is sent and the callback is never called.
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            val exito = try {
                withContext(Dispatchers.IO) { quitarAccesoSuspend(token, v) }
                // The list is only reloaded after the server call succeeded; a failure in either
                // goes to the error path.
                cargarVendedores()
                true
            } catch (e: Exception) {
                manejarError(e, true, "No se pudo quitar el acceso. Revise el internet.")
                false
            }
            alTerminar(exito)
        }
    }

    var buscandoVersion by mutableStateOf(false)
        private set

    var resultadoBusqueda by mutableStateOf<String?>(null)
        private set

    fun buscarActualizacion(manual: Boolean = false) {
        // Ignores repeated taps while a check is running, so only one lookup is active at a time.
        if (buscandoVersion) return
        buscandoVersion = true
        if (manual) resultadoBusqueda = null
        viewModelScope.launch {
            try {
                val v = withContext(Dispatchers.IO) { buscarActualizacionVersion() }
                registrarVersionDisponible(v, manual)
                // A manual check with a newer version found leaves the text empty, since the
                // notice or download option takes over.
                if (manual) resultadoBusqueda = if (v == null) "Tiene la versión más reciente." else null
            } catch (e: Exception) {
                if (manual) resultadoBusqueda = "No se pudo buscar. Revise el internet e intente de nuevo."
            }
            buscandoVersion = false
        }
    }

    // Las búsquedas automáticas solo muestran el aviso cuando corresponde avisar o la actualización es obligada.
    internal fun registrarVersionDisponible(version: VersionApp?, manual: Boolean = false) {
        // Clearing the version also resets the stored mandatory flag, so a later check that finds
        // nothing leaves no forced-update state behind.
        versionNueva = version
        if (version == null) config.actualizacionObligada = false
        actualizacionObligada = version != null && config.actualizacionObligada
        if (version == null) {
            avisoActualizacion = null
            return
        }
        // An automatic check never reopens the notice while a download is in progress; a manual
        // check never opens it here, it only sets the search result text.
        if (!manual && progresoDescarga == null &&
            (actualizacionObligada || config.debeAvisarActualizacion(version.versionCode))
        ) {
            avisoActualizacion = version
        }
    }

    fun descargarActualizacion(alTerminar: (File) -> Unit) {
        val v = versionNueva
        // Only one download at a time: a non-null progress value means one is already running.
        if (v == null || progresoDescarga != null) return
        cerrarAvisoParaActualizar()
        cerrarMensajeActualizacion()
        progresoDescarga = 0f
        // The flag is reset before launching, because the download reads it while it runs and a
        // stale true would abort the new one at once.
        cancelarDescarga = false
        mensajeActualizacion = null
        viewModelScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) { descargarApk(v) }
                apkDescargado = apk
                alTerminar(apk)
            } catch (e: Actualizador.Rechazo) {
                mensajeActualizacion = e.mensaje
            } catch (e: Exception) {
                mensajeActualizacion = "No se pudo descargar la actualización. Revise el internet y vuelva a intentar."
            }
            // Progress is cleared on success, rejection and failure alike, which allows a new
            // download.
            progresoDescarga = null
        }
    }

    fun cancelarActualizacion() {
        cancelarDescarga = true
    }

    var mensajeActualizacion: String? by mutableStateOf(null)
        private set
    private var mensajeActualizacionJob: Job? = null

    // Tras instalar, el mensaje se cierra solo a los 6 s.
    fun mostrarMensajeActualizacion(m: String?) {
        // Any earlier auto-close timer is cancelled so it cannot hide this new message.
        mensajeActualizacionJob?.cancel()
        mensajeActualizacion = m
        // Only this exact text marks a finished install and clears the pending version and the
        // kept APK; any other message stays until closed.
        if (m == "Actualización instalada.") {
            versionNueva = null
            avisoActualizacion = null
            apkDescargado = null
            mensajeActualizacionJob = viewModelScope.launch {
                delay(6000)
                cerrarMensajeActualizacion()
            }
        }
    }

    fun cerrarMensajeActualizacion() {
        mensajeActualizacionJob?.cancel()
        mensajeActualizacion = null
        Actualizador.limpiarEstado()
    }

    fun actualizarConexion(estaConectado: Boolean) {
        conectado = estaConectado
        // When offline, the start time comes from the service if it recorded one (positive),
        // otherwise from now; 0 means connected.
        desconectadoDesde = if (estaConectado) 0L else
            PagoService.desconectadoDesde.takeIf { it > 0L } ?: System.currentTimeMillis()
    }

    fun venceCambio() {
        venceEn = config.venceEnPunto
        programarVencimiento()
    }

    fun actualizarPermisos(
        overlay: Boolean, bateria: Boolean, notificaciones: Boolean,
        sms: Boolean, pendientes: Int, inicioAutomatico: Boolean?
    ) {
        this.inicioAutomatico = inicioAutomatico
        permisoOverlayConcedido = overlay
        bateriaSinRestriccion = bateria
        permisoNotificaciones = notificaciones
        permisoSms = sms
        smsPendientes = pendientes
    }

    fun limpiarError() {
        error = null
        errorCodigo = null
    }

    /**
     * Runs once per view model instance. The collector below stays subscribed until viewModelScope
     * is cancelled.
     * It stands last because Kotlin runs initializers in the order they are written, and the
     * loads below read state declared all through the class.
     */
    init {
        // Each access state the session emits is applied here (AccesoCollector).
        viewModelScope.launch { EstadoSesion.acceso.collect(AccesoCollector(this@MainViewModel)) }
        // Without a network, none of these loads start. The screens then show only what was read
        // from config at construction, plus empty lists and null values.
        if (conRed) {
            revisarVencimiento()
            refrescar()
            cargarYo()
            cargarPuntos()
            buscarActualizacion()
            seguirDescargaVoz()
        }
    }
}
