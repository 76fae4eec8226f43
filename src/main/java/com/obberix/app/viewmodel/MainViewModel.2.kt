package com.obberix.app.viewmodel

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.CatalogoVoces
import com.obberix.app.logica.EstadoAcceso
import com.obberix.app.logica.Rango
import com.obberix.app.logica.Turnos
import com.obberix.app.service.EstadoSesion
import com.obberix.app.speech.AlmacenVoces
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * Holds the state for every screen as Compose state, so reads recompose the UI. All setters are
 * private, so only this view model changes the values. It lives as long as the viewModelScope.
 */
class MainViewModel(app: Application, private val conRed: Boolean) : AndroidViewModel(app) {

    companion object {
        /**
         * The zone is captured once, when the class is loaded. If the device zone changes while
         * the process lives, "today" and the current month are still computed in the old zone.
         */
        private val ZONA: ZoneId = ZoneId.systemDefault()
    }

    /**
     * The config is built from the Application rather than an Activity, so it can live as long as
     * this view model.
     */
    private val config = Configuracion(app)

    /**
     * These fields copy config values once, at construction. Later changes in config only show up
     * here if the view model reassigns them.
     */
    var activada by mutableStateOf(config.activada); private set
    var esPunto by mutableStateOf(config.esPunto); private set
    var esDueno by mutableStateOf(config.esDueno); private set
    var esReceptor by mutableStateOf(config.esReceptor); private set
    var nombrePunto by mutableStateOf(config.nombrePunto); private set
    var nombreVendedor by mutableStateOf<String?>(null); private set
    /** True mientras se crea la cuenta o se entra a La Familia. */
    var registrando by mutableStateOf(false); private set
    /** True mientras se consulta la cédula en el registro. */
    var consultando by mutableStateOf(false); private set
    /** True mientras se entra con una llave ya existente. */
    var iniciandoSesion by mutableStateOf(false); private set
    /** La cédula como se está escribiendo. */
    var documentoRegistro by mutableStateOf(""); private set
    /** El formulario del registro: todos sus pedazos juntos. */
    val formRegistro = mutableStateMapOf<String, String>()
    /** La foto de la cara, para que calce con la de la cédula, si la hay. */
    var fotoRegistro by mutableStateOf<Bitmap?>(null); private set
    /** El código de recuperación que queda guardado la primera vez. */
    var codigoRecuperacion by mutableStateOf(""); private set
    /** Los punticos que ya se vincularon, si llegaron por La Familia. */
    var negociosParaEscoger by mutableStateOf<List<Pago.NegocioVinculado>>(emptyList()); private set
    var mensajeSalida by mutableStateOf(config.mensajeSalida); private set
    /** La política en texto. */
    var politica by mutableStateOf<String?>(null); private set
    var cargandoPolitica by mutableStateOf(false); private set
    var errorPolitica by mutableStateOf(false); private set
    /** Reglas del juego de esta versión. Null mientras se carga. */
    var terminos by mutableStateOf<String?>(null); private set
    var terminosPospuestos by mutableStateOf(false); private set
    var aceptandoTerminos by mutableStateOf(false); private set
    var errorTerminos by mutableStateOf<String?>(null); private set
    /** Los números con que el negocio recibe: {nequi, daviplata}. */
    var nequi by mutableStateOf<Map<String, Long?>?>(null); private set
    /** Los datos que van en la factura: {nombre, nit, direccion, telefono}. */
    var datosNegocio by mutableStateOf<Map<String, String>>(emptyMap()); private set
    /** A qué números de celular avisa cuando entra un pago. */
    var numerosNotificacion by mutableStateOf<List<String>>(emptyList()); private set
    var guardandoNequi by mutableStateOf(false); private set
    /** Los punticos vinculados al documento. */
    var puntos by mutableStateOf<List<Pago.NegocioVinculado>>(emptyList()); private set
    var puntosCargados by mutableStateOf(false); private set
    var errorPuntos by mutableStateOf<String?>(null); private set
    /** True cuando el dueño no tiene ningún negocio principal. */
    var sinPrincipal by mutableStateOf(esDueno && config.puntoId == 0L); private set

    var ventanaPunto by mutableStateOf<List<Pago.Dia>?>(null); private set
    var erroresPunto by mutableStateOf<Map<String, String>>(emptyMap()); private set

    private var filtroPunto by mutableStateOf<String?>(null)   // texto exacto por el que se consultó, para reintentar
    private var mesInicio by mutableStateOf<YearMonth?>(null)   // mes desde el que se trajo la ventana
    var guardandoPunto by mutableStateOf(false); private set
    /** Los bancos que capta el agregador, para la pestaña Bancos del registro. */
    var catalogoBancos by mutableStateOf<List<Agregador.Banco>?>(null); private set
    var asistente by mutableStateOf<Agregador.Asistente?>(null); private set
    var erroresBanco by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var guardandoBanco by mutableStateOf(false); private set
    var alta by mutableStateOf<Alta?>(null); private set
    var errorAlta by mutableStateOf<String?>(null); private set
    var venceEn by mutableStateOf(config.venceEnPunto); private set
    var accesoPorConfirmar by mutableStateOf(false); private set
    /**
     * This is true only if a vendor key was already stored when the view model was created.
     */
    var puedeVolverAEntrar by mutableStateOf(config.llaveVendedor != null); private set
    /** El vendedor dejó de darle acceso. */
    var suspendido by mutableStateOf(false); private set
    /** Todos los servicios con sus precios. */
    var servicios by mutableStateOf<List<Pago.Servicio>>(emptyList()); private set
    /** Cuándo perdió el teléfono el contacto con MIS PAGOS; 0 si conectado. */
    var desconectadoDesde by mutableStateOf(0L); private set
    var pagoAtrasado by mutableStateOf(false); private set
    var guardandoClave by mutableStateOf(false); private set
    /** La foto real del punto, subida a MIS PAGOS. */
    var fotoPunto by mutableStateOf<Bitmap?>(null); private set
    private var versionFotoPunto = -1

    var cuenta by mutableStateOf<Vendedor.Cuenta?>(null); private set
    var fotoCuenta by mutableStateOf<Bitmap?>(null); private set

    private var versionFotoCuenta = -1
    var subiendoFotoCuenta by mutableStateOf(false); private set

    /** El último pago que llegó. */
    var pago by mutableStateOf<Pago?>(null); private set
    var pagoSequence by mutableStateOf(0); private set
    var mostrarDestello by mutableStateOf(false); private set
    var conectado by mutableStateOf(false); private set
    var pestana by mutableStateOf(Pestana.HOY); private set
    var dia by mutableStateOf(hoy()); private set
    var pagosDia by mutableStateOf<List<Pago>>(emptyList()); private set
    var cargandoDia by mutableStateOf(false); private set
    var pagosHoy by mutableStateOf<List<Pago>>(emptyList()); private set
    var cargandoHoy by mutableStateOf(false); private set
    /**
     * The current month is taken in the same zone as the day, so the month view and the day view
     * agree around midnight.
     */
    var mes by mutableStateOf(YearMonth.now(ZONA)); private set
    var diasMes by mutableStateOf<List<Pago.Dia>>(emptyList()); private set
    var cargandoMes by mutableStateOf(false); private set
    var busqueda by mutableStateOf(""); private set
    var pagoAbierto by mutableStateOf<Pago?>(null); private set

    /**
     * The range starts as just today, so the range view has a valid value before the user picks
     * one.
     */
    var rango by mutableStateOf(Rango.hoy(hoy())); private set
    var pagosRango by mutableStateOf<List<Pago>>(emptyList()); private set
    var cargandoRango by mutableStateOf(false); private set
    var errorRango by mutableStateOf<String?>(null); private set
    var rangoConsultado by mutableStateOf(false); private set

    /**
     * Each view gets its own Turnos, so loading a day, a month or a range keeps its turn state
     * apart from the others.
     */
    val turnosDia = Turnos()
    val turnosMes = Turnos()
    val turnosRango = Turnos()

    var exportacion by mutableStateOf<String?>(null); private set
    var perfil by mutableStateOf<Vendedor.Perfil?>(null); private set
    var cargandoPerfil by mutableStateOf(false); private set
    var errorPerfil by mutableStateOf<String?>(null); private set
    var miPlan by mutableStateOf<Vendedor.Plan?>(null); private set
    var errorPlan by mutableStateOf<String?>(null); private set
    var enviandoPlan by mutableStateOf(false); private set
    var cobro by mutableStateOf<Vendedor.Cobro?>(null); private set

    var qrNegocios by mutableStateOf<List<Pago.NegocioQr>?>(null); private set
    /** Un solo QR, abierto de zoom al tocar. */
    var visorQr by mutableStateOf<Bitmap?>(null); private set

    /** 0..1 mientras sube; null cuando no hay ninguna subida. */
    var subidaQr by mutableStateOf<Float?>(null); private set
    var elegirQrDe by mutableStateOf<Long?>(null); private set

    var cerrables by mutableStateOf<List<Reportes.DiaCerrable>>(emptyList()); private set
    var cupoCerrables by mutableStateOf(0); private set
    var errorSolicitudPlan by mutableStateOf<String?>(null); private set
    var modoAviso by mutableStateOf(config.modoAviso); private set
    var velocidadVoz by mutableStateOf(config.velocidadVoz); private set
    var controlRemoto by mutableStateOf(config.controlRemoto); private set
    var vozAvisos by mutableStateOf(config.vozAvisos); private set
    var decirQuien by mutableStateOf(config.decirQuien); private set

    var sonidoPago by mutableStateOf(config.sonidoPago); private set
    var decirNegocioEscogido by mutableStateOf(config.decirNegocioEscogido); private set
    /** Null si el almacén de voces no se pudo leer. */
    private val catalogoVoces: CatalogoVoces? = runCatching { AlmacenVoces.catalogo(app) }.getOrNull()
    /**
     * A read failure here gives an empty set, so no voice is shown as ready rather than the app
     * crashing at startup.
     */
    var vocesListas by mutableStateOf(
        runCatching { AlmacenVoces.listas(app) }.getOrElse { emptySet() }
    ); private set
    /** 0..1 mientras baja el paquete de idioma. null cuando no hay descarga. */
    var descargaVoz by mutableStateOf<Float?>(null); private set
    var avisoVoz by mutableStateOf<String?>(null); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * Runs once per view model instance. The collector below stays subscribed until viewModelScope
     * is cancelled.
     */
    init {
        // The message is set only when the access state becomes VENCIDO on an activated owner
        // device. The null check keeps it from being overwritten after the first time, even if the
        // state is emitted again.
        viewModelScope.launch { EstadoSesion.acceso.collect { estado ->
            if (estado == EstadoAcceso.VENCIDO && config.activada
                && probarSinRed == null && esDueno) {
                probarSinRed = "Ya se acabó el tiempo de la prueba sin plata. Este mes entra " +
                    "con la suscripción normal, y empezar cuesta lo mismo."
            }
        } }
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
