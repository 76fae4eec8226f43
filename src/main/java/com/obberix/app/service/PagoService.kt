package com.obberix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.obberix.app.R
import com.obberix.app.config.Configuracion
import com.obberix.app.config.ModoAviso
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.logica.Anuncio
import com.obberix.app.logica.DecisionAcceso
import com.obberix.app.logica.EstadoAcceso
import com.obberix.app.logica.FrasesAviso
import com.obberix.app.logica.MensajesNuevos
import com.obberix.app.logica.PoliticaAnuncio
import com.obberix.app.logica.RelojServidor
import com.obberix.app.logica.RespuestaAcceso
import com.obberix.app.logica.Sincronizador
import com.obberix.app.logica.VistosRecientes
import com.obberix.app.model.Pago
import com.obberix.app.network.ApiObberix
import com.obberix.app.network.WebSocketManager
import com.obberix.app.service.EventosPago.Evento
import com.obberix.app.speech.SonidoPago
import com.obberix.app.speech.SpeechManager
import com.obberix.app.work.ComprobarAcceso
import com.obberix.app.work.VigilanteServicio
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * El servicio que mantiene el celular escuchando los pagos del punto.
 *
 * Tiene abierta la conexión en vivo con la llave del punto; cada pago que
 * llega se anuncia (el sonido primero, después la frase) y se confirma al
 * servidor. Al conectar se pone al día y revisa los mensajes; cada tanto
 * late contra el servidor, que responde con el acceso del punto.
 */
class PagoService : Service() {

    internal lateinit var config: Configuracion

    /** El hilo principal: las respuestas de acceso y los pagos se aplican aquí. */
    internal val principal = Handler(Looper.getMainLooper())

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private lateinit var voz: SpeechManager

    private val vistos = VistosRecientes()

    private var conexion: WebSocketManager? = null

    private var tokenConectado: String? = null

    // Cuándo el servidor rechazó la conexión en vivo; se reintenta en el siguiente latido.
    private var rechazadaEn: Long? = null

    private var comprobacion: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        config = Configuracion(this)
        enMarcha = true
        vistos.cargar(config.pagosVistos)
        enPrimerPlano()
        voz = SpeechManager(
            this,
            velocidad = { config.velocidadVoz },
            voz = { config.vozAvisos },
            sonido = { config.sonidoPago },
        )
        // Each announcement that ends, spoken or not, is confirmed with how it went.
        voz.alTerminar = { idPago, motivo, duracionMs, motor ->
            confirmar(listOf(idPago), motivo, duracionMs, motor)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = config.tokenPunto
        if (token == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent?.action) {
            PROBAR_SONIDO -> probarAviso(intent.getStringExtra("texto").orEmpty())
            PROBAR_VOZ -> voz.decirPrueba(
                intent.getStringExtra("texto").orEmpty(), intent.getStringExtra("voz"), conSonido = false,
            ) {}
            PREPARAR_VOZ -> voz.prepararVoz(intent.getBooleanExtra("de_nuevo", false))
            SIMULAR_PAGOS -> simularPagos(
                intent.getIntExtra("cantidad", 1),
                intent.getLongArrayExtra("negocios_id") ?: LongArray(0),
                intent.getStringArrayExtra("negocios_nombre") ?: emptyArray(),
            )
        }
        // Another session entered while running: the connection moves to its key.
        if (token != tokenConectado) {
            conexion?.desconectar()
            conexion = null
            conectar(token)
            comprobar(0L)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        enMarcha = false
        conexion?.desconectar()
        conexion = null
        principal.removeCallbacksAndMessages(null)
        alcance.cancel()
        voz.liberar()
        super.onDestroy()
    }

    private fun conectar(token: String) {
        tokenConectado = token
        rechazadaEn = null
        conexion = WebSocketManager(config.servidor, token).apply {
            setOnPagoRecibido { pago, servidorAhora -> principal.post { recibir(pago, servidorAhora) } }
            setOnEstadoConexionCambiado { conectado -> principal.post { cambioConexion(conectado) } }
            setOnConectado { alcance.launch { conectarPuntoAlDia(this@PagoService, token) } }
            setOnMensajes { alcance.launch { soloRevisarMensajes(this@PagoService, token) } }
            setOnCuentaCambiada { EventosPago.emitir(Evento.CuentaCambio) }
            setOnPuntosCambiaron { ids -> principal.post { puntosCambiaron(ids) } }
            // Billing changed: the access answer tells whether the point is still served.
            setOnServicioCambiado { principal.post { comprobar(0L) } }
            setOnOrden { orden -> principal.post { aplicarOrden(orden) } }
            setOnRechazado {
                principal.post {
                    conexion = null
                    rechazadaEn = SystemClock.elapsedRealtime()
                    comprobar(0L)
                }
            }
            conectar()
        }
    }

    private fun cambioConexion(conectado: Boolean) {
        // The first moment of an outage is kept across repeated failures.
        desconectadoDesde = if (conectado) 0L else desconectadoDesde.takeIf { it > 0L } ?: System.currentTimeMillis()
        EventosPago.emitir(Evento.Conexion(conectado))
    }

    /** Un pago que llegó por la conexión en vivo, por la puesta al día o simulado. */
    private fun recibir(pago: Pago, servidorAhora: Long?) {
        reloj.ajustar(servidorAhora)
        // Live and catch-up can both bring the same payment: it is announced once, and a repeat
        // is confirmed again because the server evidently did not hear the first confirmation.
        if (!vistos.marcar(pago.id)) return confirmar(listOf(pago.id), "repetido")
        if (!pago.simulado) config.pagosVistos = vistos.aTexto()
        val edad = PoliticaAnuncio.decidir(pago.momento, reloj.ahora())
        val permitidos = config.puntosPermitidos
        val anunciarAhora = pago.anunciar && edad != Anuncio.VIEJO &&
            EstadoSesion.acceso.value != EstadoAcceso.Suspendido &&
            (pago.puntoId == 0L || permitidos.isEmpty() || pago.puntoId in permitidos)
        val atrasado = edad == Anuncio.ATRASADO
        EventosPago.emitir(Evento.PagoRecibido(pago, atrasado, anunciarAhora))
        val modo = config.modoAviso
        if (anunciarAhora && modo == ModoAviso.VOZ) {
            // The voice confirms it when it ends (alTerminar).
            voz.anunciarPago(pago, conPunto = config.decirNegocio, atrasado = atrasado, decirQuien = config.decirQuien)
            return
        }
        if (anunciarAhora && modo == ModoAviso.MONEDAS) {
            runCatching { SonidoPago.reproducir(this, config.sonidoPago) }
        }
        confirmar(listOf(pago.id), if (anunciarAhora) modo.clave else "sin_aviso")
    }

    /** Confirma al servidor los pagos recibidos; los simulados no existen allá. */
    private fun confirmar(ids: List<Long>, resultado: String, duracionMs: Long? = null, motor: String? = null) {
        val reales = ids.filter { it >= 0 }
        val token = config.tokenPunto ?: return
        if (reales.isEmpty()) return
        val anuncios = reales.map { id ->
            JSONObject().put("id", id).put("resultado", resultado)
                .put("demoraMs", duracionMs ?: JSONObject.NULL).put("motor", motor ?: JSONObject.NULL)
        }
        alcance.launch { enviarConfirmaciones(this@PagoService, token, reales, anuncios) }
    }

    /** Recorre por cursor lo que llegó mientras no había conexión. */
    internal fun ponerseAlDia(token: String) {
        val api = ApiObberix(config.servidor)
        try {
            config.cursorPagos = Sincronizador { api.sincronizar(token, it) }
                .sincronizar(config.cursorPagos) { pago, ahora -> principal.post { recibir(pago, ahora) } }
        } catch (e: Exception) {
            // The cursor stays where it was, so the next connection repeats the pages.
            Log.w(TAG, "No se pudo poner al día", e)
        }
    }

    /** Revisa la bandeja; suena solo por lo nuevo, según [MensajesNuevos]. */
    internal fun revisarMensajes(token: String) {
        try {
            val bandeja = ApiObberix(config.servidor).mensajes(token)
            val r = MensajesNuevos.revisar(config.mensajesSonados, bandeja, config.esDueno)
            config.mensajesSonados = r.marca
            config.ultimaRevisionBandeja = System.currentTimeMillis()
            if (r.suena) avisarMensaje(r.titulo)
            EventosPago.emitir(Evento.MensajesCambiaron)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo revisar la bandeja", e)
        }
    }

    /** Programa la siguiente consulta de acceso, que es también el latido. */
    private fun comprobar(espera: Long) {
        comprobacion?.cancel()
        comprobacion = alcance.launch { programarComprobacion(this@PagoService, espera) }
    }

    /** Aplica una respuesta de acceso en el hilo principal y programa el siguiente latido. */
    internal fun aplicarRespuesta(token: String?, acceso: RespuestaAcceso, venceEn: Long) {
        // Without a session there is nothing to announce.
        if (token == null) return detener(this)
        // The session changed while asking: the answer belongs to another key.
        if (token != config.tokenPunto) return
        when (aplicarASesion(this, config, acceso, venceEn)) {
            is EstadoAcceso.Terminado -> return
            // Suspended: the session stays, the announcements stop.
            EstadoAcceso.Suspendido -> confirmar(voz.detenerYVaciar(), "suspendido")
            else -> {
                voz.reanudar()
                val rechazada = rechazadaEn
                if (conexion == null && (rechazada == null || SystemClock.elapsedRealtime() - rechazada >= LATIDO_MS)) {
                    conectar(token)
                }
            }
        }
        ComprobarAcceso.programar(this, config.venceEnPunto)
        comprobar(LATIDO_MS)
    }

    private fun puntosCambiaron(ids: Set<Long>?) {
        // null means every point of the key is allowed again.
        config.puntosPermitidos = ids ?: emptySet()
        ids?.let { confirmar(voz.quitarPuntos(it), "sin_aviso") }
        EventosPago.emitir(Evento.CuentaCambio)
    }

    /** Una orden de ObbeRix para ajustar el aviso, solo si el usuario lo permite. */
    private fun aplicarOrden(orden: JSONObject) {
        if (!config.controlRemoto) return
        ModoAviso.entries.firstOrNull { it.clave == orden.optString("modoAviso") }?.let { config.modoAviso = it }
        VelocidadVoz.entries.firstOrNull { it.clave == orden.optString("velocidadVoz") }?.let { config.velocidadVoz = it }
        orden.optString("vozAvisos").takeIf { it.isNotBlank() }?.let { config.vozAvisos = it }
        voz.prepararVoz()
        EventosPago.emitir(Evento.AjustesCambiaron)
    }

    /** La muestra del aviso con el modo guardado: el sonido solo, o sonido y voz. */
    private fun probarAviso(texto: String) {
        when (config.modoAviso) {
            ModoAviso.VOZ -> voz.decirPrueba(texto) {}
            ModoAviso.MONEDAS -> runCatching { SonidoPago.reproducir(this, config.sonidoPago) }
            ModoAviso.SILENCIO -> Unit
        }
    }

    /** Pagos de mentira para este celular: llegan a los 8 segundos y no van al servidor. */
    private fun simularPagos(cantidad: Int, ids: LongArray, nombres: Array<String>) {
        principal.postDelayed({
            val ahora = reloj.ahora()
            val hora = Instant.ofEpochMilli(ahora).atZone(ZONA)
            repeat(cantidad) { i ->
                val n = if (ids.isEmpty()) -1 else i % ids.size
                recibir(
                    Pago(
                        // Negative ids mark simulated payments.
                        id = -(ahora * 10 + i),
                        valor = FrasesAviso.VALOR_MUESTRA * (i + 1),
                        fecha = hora.format(DateTimeFormatter.ISO_LOCAL_DATE),
                        hora = hora.format(DateTimeFormatter.ofPattern("HH:mm")),
                        pagador = FrasesAviso.QUIEN_MUESTRA,
                        canal = "nequi",
                        momento = ahora,
                        puntoId = if (n < 0) 0L else ids[n],
                        puntoNombre = if (n < 0) null else nombres.getOrNull(n),
                    ),
                    null,
                )
            }
        }, SIMULACION_MS)
    }

    private fun enPrimerPlano() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL_SERVICIO, "Avisos de pago activos", NotificationManager.IMPORTANCE_LOW),
        )
        val aviso = Notification.Builder(this, CANAL_SERVICIO)
            .setSmallIcon(R.drawable.logo_obberix_mono_blanco)
            .setContentTitle("ObbeRix está avisando los pagos")
            .setContentText(config.nombrePunto ?: "Los pagos se anuncian en este celular")
            .setContentIntent(abrirApp())
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(AVISO_SERVICIO, aviso, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(AVISO_SERVICIO, aviso)
        }
    }

    private fun avisarMensaje(titulo: String?) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL_MENSAJES, "Mensajes de ObbeRix", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(
                    Uri.parse("android.resource://$packageName/${R.raw.mensaje_obberix}"),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
                )
            },
        )
        nm.notify(
            AVISO_MENSAJE,
            Notification.Builder(this, CANAL_MENSAJES)
                .setSmallIcon(R.drawable.logo_obberix_mono_blanco)
                .setContentTitle(titulo ?: "Tiene un mensaje nuevo de ObbeRix")
                .setContentIntent(abrirApp())
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun abrirApp(): PendingIntent? =
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }

    companion object {
        private const val TAG = "PagoService"

        const val PROBAR_SONIDO = "com.obberix.app.PROBAR_SONIDO"
        const val PROBAR_VOZ = "com.obberix.app.PROBAR_VOZ"
        const val PREPARAR_VOZ = "com.obberix.app.PREPARAR_VOZ"
        const val SIMULAR_PAGOS = "com.obberix.app.SIMULAR_PAGOS"

        private const val CANAL_SERVICIO = "servicio"
        private const val CANAL_MENSAJES = "mensajes"
        private const val AVISO_SERVICIO = 1
        private const val AVISO_MENSAJE = 2

        /** Cada cuánto late el servicio contra el servidor. */
        private const val LATIDO_MS = 10 * 60 * 1000L

        // The 8 seconds are also in the simulation dialog and its toast.
        private const val SIMULACION_MS = 8_000L

        private val ZONA: ZoneId = ZoneId.of("America/Bogota")

        /** La hora del servidor, según lo último que dijo. */
        internal val reloj = RelojServidor()

        /** true mientras el servicio está creado. */
        @Volatile
        var enMarcha: Boolean = false
            private set

        /** Desde cuándo no hay conexión en vivo (ms); 0 = conectado o sin dato. */
        @Volatile
        var desconectadoDesde: Long = 0L
            private set

        /** Por qué se cerró la sesión: acceso vencido, o no autorizado. */
        fun mensajeFin(vencido: Boolean): String =
            if (vencido) "Su acceso a este negocio venció. Pida al dueño que lo renueve y vuelva a entrar."
            else "La sesión de este celular se cerró. Vuelva a iniciar sesión."

        /** Arranca el servicio en primer plano y deja al vigilante cuidándolo. */
        fun iniciar(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, PagoService::class.java))
            VigilanteServicio.programar(context)
        }

        fun detener(context: Context) {
            context.stopService(Intent(context, PagoService::class.java))
        }

        /**
         * Lleva una respuesta de acceso a la sesión guardada y a [EstadoSesion]; una sesión
         * terminada se olvida y el servicio se detiene. Devuelve el estado nuevo.
         */
        internal fun aplicarASesion(
            context: Context,
            config: Configuracion,
            acceso: RespuestaAcceso,
            venceEn: Long,
        ): EstadoAcceso {
            if (acceso == RespuestaAcceso.VIGENTE && venceEn != config.venceEnPunto) {
                config.venceEnPunto = venceEn
                EventosPago.emitir(Evento.VenceCambio)
            }
            val nuevo = DecisionAcceso.conRespuesta(
                EstadoSesion.acceso.value, acceso, config.venceEnPunto, System.currentTimeMillis(),
            )
            if (nuevo is EstadoAcceso.Terminado) {
                // The session is forgotten before the state is published, so whoever reacts finds
                // no key and the exit message already saved.
                config.olvidarPunto(mensajeFin(nuevo.vencido), nuevo.vencido)
                ComprobarAcceso.cancelar(context)
                VigilanteServicio.cancelar(context)
                detener(context)
            }
            EstadoSesion.poner(nuevo)
            return nuevo
        }
    }
}
