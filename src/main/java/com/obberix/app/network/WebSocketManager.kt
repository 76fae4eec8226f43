package com.obberix.app.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obberix.app.logica.EsperaCreciente
import com.obberix.app.logica.PoliticaReconexion
import com.obberix.app.model.Pago
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class WebSocketManager(servidor: String, private val token: String) {
    private val url = servidor.replaceFirst("http", "ws") + "/v1/ws?ack=1"
    private var onPagoRecibido: ((Pago, Long?) -> Unit)? = null
    private var onEstadoConexionCambiado: ((Boolean) -> Unit)? = null
    private var onConectado: (() -> Unit)? = null
    private var onPuntosCambiaron: ((Set<Long>?) -> Unit)? = null
    private var onServicioCambiado: (() -> Unit)? = null
    private var onCuentaCambiada: (() -> Unit)? = null
    private var onMensajes: (() -> Unit)? = null
    private var onOrden: ((JSONObject) -> Unit)? = null
    private var onRechazado: (() -> Unit)? = null
    private var webSocket: WebSocket? = null
    private val client: OkHttpClient
    /**
     * At most one delayed reconnection is pending while this is true. It is volatile because
     * OkHttp listener threads and the main thread both read and write it.
     */
    @Volatile private var reconnecting = false
    private val handler: Handler
    @Volatile private var abierto = false
    @Volatile private var detenido = false
    /**
     * The growing wait is created with 5000 ms as its start and 300000 ms as its cap. A successful
     * open resets it, and the reconnection policy reads it on each failure or close.
     */
    private val espera = EsperaCreciente(INICIAL_MS, MAXIMA_MS)

    init {
        client = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
        // Handler on the main looper, so every delayed reconnection, and therefore each retried
        // conectar, runs on the main thread.
        handler = Handler(Looper.getMainLooper())
    }

    fun setOnPagoRecibido(listener: ((Pago, Long?) -> Unit)) { onPagoRecibido = listener }
    fun setOnPuntosCambiaron(listener: ((Set<Long>?) -> Unit)) { onPuntosCambiaron = listener }
    fun setOnServicioCambiado(listener: (() -> Unit)) { onServicioCambiado = listener }
    fun setOnCuentaCambiada(listener: (() -> Unit)) { onCuentaCambiada = listener }
    fun setOnMensajes(listener: (() -> Unit)) { onMensajes = listener }
    fun setOnOrden(listener: ((JSONObject) -> Unit)) { onOrden = listener }
    fun setOnRechazado(listener: (() -> Unit)) { onRechazado = listener }
    /**
     * Returns false when the socket is not marked open or when OkHttp's send refuses the text; it
     * does not queue anything for later.
     */
    fun enviar(texto: String): Boolean = abierto && webSocket?.send(texto) == true
    fun setOnEstadoConexionCambiado(listener: ((Boolean) -> Unit)) { onEstadoConexionCambiado = listener }
    fun setOnConectado(listener: (() -> Unit)) { onConectado = listener }

    fun conectar() {
        if (detenido) return
        Log.d("WS", "Intentando conectar...")
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()

        // The listener callbacks below run on OkHttp's threads, so the registered callbacks are
        // invoked off the main thread.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d("WS", "Conectado al servidor")
                reconnecting = false
                abierto = true
                // Resets the growing wait after a successful open, so the next failure starts
                // again from the initial delay.
                espera.reiniciar()
                onEstadoConexionCambiado?.invoke(true)
                onConectado?.invoke()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val json = JSONObject(text)

                    // Marca de tiempo opcional del servidor; se ignora si falta o no se puede leer.
                    val servidorAhora = json.optString("servidorAhora").takeIf { it.isNotBlank() }
                    // A parse failure gives null instead of throwing, so a malformed stamp never
                    // discards the message.
                    val sellado = servidorAhora?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

                    // optString returns an empty string when "tipo" is missing, so such a message
                    // falls to the else branch and is ignored.
                    when (json.optString("tipo")) {
                        "pago" -> {
                            // getJSONObject throws if "pago" is absent; the catch below logs it
                            // and drops the message.
                            val pago = Pago.desdeJson(json.getJSONObject("pago"))
                            onPagoRecibido?.invoke(pago, sellado)
                        }
                        "puntos" -> onPuntosCambiaron?.invoke(
                            json.optJSONArray("puntos")?.let { a -> (0 until a.length()).map { a.getLong(it) }.toSet() }
                        )
                        "orden" -> onOrden?.invoke(json)
                        "servicio" -> onServicioCambiado?.invoke()
                        "mensajes", "solicitudes" -> onMensajes?.invoke()
                        "cuenta" -> onCuentaCambiada?.invoke()
                        else -> return
                    }
                } catch (e: Exception) {
                    Log.e("WS", "JSON inválido", e)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("WS", "Error de conexión (${response?.code})", t)
                abierto = false
                onEstadoConexionCambiado?.invoke(false)
                // response is null when the failure happened before any HTTP response, so the
                // policy gets a null code.
                seguir(PoliticaReconexion.alFallar(response?.code, espera))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                abierto = false
                // Answers the peer's close with 1000, which leads OkHttp to call onClosed, where
                // reconnection is decided.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d("WS", "Conexión cerrada ($code)")
                abierto = false
                onEstadoConexionCambiado?.invoke(false)
                seguir(PoliticaReconexion.alCerrar(code, espera))
            }
        })
    }

    // Reintenta con espera creciente, salvo que la politica pida revisar el acceso: entonces se detiene y avisa.
    private fun seguir(accion: PoliticaReconexion.Accion) {
        // After desconectar or a RevisarAcceso result, later failures and closes schedule nothing.
        if (detenido) return
        when (accion) {
            is PoliticaReconexion.Accion.Reintentar -> intentarReconectar(accion.esperaMs)
            PoliticaReconexion.Accion.RevisarAcceso -> {
                detenido = true
                // Drops any reconnection already posted by intentarReconectar, so a pending retry
                // cannot reopen the connection after access was refused.
                handler.removeCallbacksAndMessages(null)
                onRechazado?.invoke()
            }
        }
    }

    private fun intentarReconectar(espera: Long) {
        // Both onFailure and onClosed can ask for a retry. The flag keeps a second request from
        // posting another delayed conectar while one is waiting.
        if (reconnecting || detenido) return
        reconnecting = true
        handler.postDelayed({
            Log.d("WS", "Reintentando conexión...")
            // Cleared before conectar so that a failure of this new attempt can schedule the next
            // one.
            reconnecting = false
            conectar()
        }, espera)
    }

    companion object {
        private const val INICIAL_MS = 5_000L
        private const val MAXIMA_MS = 5 * 60 * 1_000L
    }

    fun desconectar() {
        detenido = true               // deja de reintentar: servicio detenido a proposito
        reconnecting = false
        webSocket?.close(1000, "Servicio detenido")  // codigo 1000: el onClosed no reprograma nada
        handler.removeCallbacksAndMessages(null)   // cancela reintentos pendientes
    }
}
