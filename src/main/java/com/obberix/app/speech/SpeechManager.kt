package com.obberix.app.speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.logica.ColaAnuncios
import com.obberix.app.logica.FrasesAviso
import com.obberix.app.logica.SonidosPago
import com.obberix.app.model.Pago
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Lee los pagos en voz alta. Decide con qué voz: la propia (Piper) si está
 * instalada, y el motor del celular en cualquier otro caso — comprobado en el
 * momento de decir, así que basta con borrar una voz para heredar la otra.
 *
 * El sonido va delante, y la voz entra cuando el sonido lo indica.
 *
 * El componente habla. Decidir a qué pago le toca es del ColaAnuncios, y qué
 * frase decir, de FrasesAviso.
 */
class SpeechManager(
    private val context: Context,
    private val velocidad: () -> VelocidadVoz = { VelocidadVoz.NORMAL },
    private val voz: () -> String = { MOTOR_TELEFONO },
    private val sonido: () -> String = { "monedas" },
) : TextToSpeech.OnInitListener {

    private var tts = TextToSpeech(context, this)

    private val mainHandler = Handler(Looper.getMainLooper())

    // Dos hilos: uno arma las frases y otro las hace sonar, así la siguiente
    // se arma mientras suena la anterior.
    private val hiloArmar: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "voz-armar") }
    private val hiloSonar: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "voz-sonar") }

    @Volatile private var detenido = false

    /**
     * Se llama al terminar cada aviso de la cola, con el motor que lo dijo.
     */
    var alTerminar: (idPago: Long, motivo: String, duracionMs: Long?, motor: String) -> Unit = { _, _, _, _ -> }

    // Qué motor dijo cada aviso: el del teléfono o el id de la voz propia.
    private val motores = ConcurrentHashMap<String, String>()

    @Volatile private var motorTerminado: String = MOTOR_TELEFONO

    private val cola = ColaAnuncios(motor = object : ColaAnuncios.Motor {
        override fun hablar(texto: String, id: String) = decir(texto, id)
    }).apply {
        alTerminar = { idPago, motivo, duracionMs ->
            this@SpeechManager.alTerminar(idPago, motivo, duracionMs, motorTerminado)
        }
    }

    // Pruebas en curso: no pasan por la cola y al terminar se avisa a quien la pidió.
    private val pruebas = ConcurrentHashMap<String, (Boolean) -> Unit>()

    @Volatile private var listoTelefono = false

    // Lo que el motor del teléfono no pudo decir; se repite cuando vuelva a
    // estar listo, sin sonido: el ruido ya se dio.
    @Volatile private var porRepetir: Pair<String, String>? = null

    // El sintetizador cargado y de qué voz es.
    @Volatile private var sintetizador: SintetizadorPiper? = null

    @Volatile private var vozCargada: String? = null

    /**
     * Qué está sonando ahora mismo con la voz propia. Sobre esto se corta.
     */
    @Volatile private var sonando: ReproductorVoz? = null

    // La voz propia que ya falló: los avisos van al teléfono hasta que se
    // cambie de voz o se pida probarla de nuevo.
    @Volatile private var vozFallida: String? = null

    init {
        prepararVoz()
    }

    fun prepararVoz(deNuevo: Boolean = false) {
        val id = voz()
        // La voz que ya falló no se reintenta, salvo que lo pidan o haya cambiado.
        if (deNuevo || vozFallida != id) vozFallida = null
        hiloSonar.execute {
            // Loading happens on hiloSonar so it is ordered with playback and never closes a
            // synthesizer mid-notice.
            val listo = id != MOTOR_TELEFONO && AlmacenVoces.lista(context, id) && cargar(id) != null
            if (listo) {
                // Posted to the main thread and guarded so the queue is not told twice.
                mainHandler.post { if (!cola.listo) cola.motorListo(true) }
            } else {
                // Sin voz propia lista: se suelta la que estuviera cargada.
                liberarVoz()
            }
        }
    }

    /**
     * Por el teléfono se habla cuando no hay voz propia lista o cuando la
     * propia ya falló.
     */
    private fun decir(texto: String, id: String, vozPedida: String? = null, sonar: Boolean = true) {
        // El sonido sale ya; la voz entra después, contada desde este instante.
        val avisoEn = SystemClock.uptimeMillis()
        val nombre = sonido()
        if (sonar) mainHandler.post {
            // Checked when the post runs, since stopping may come between posting and playing.
            if (detenido) return@post
            try {
                SonidoPago.reproducir(context, nombre)
            } catch (e: Exception) {
            }
        }

        val idVoz = vozPedida ?: voz()

        // Cuánto esperar tras el sonido para que entre la voz.
        val pausa = if (sonar) SonidosPago.de(nombre).entraVozMs else 0L

        if (idVoz == MOTOR_TELEFONO || !AlmacenVoces.lista(context, idVoz) || vozFallida == idVoz) {
            // postAtTime uses the uptime clock, the same one avisoEn was taken from, so the sound
            // offset holds for the phone engine too.
            mainHandler.postAtTime({ decirConTelefono(texto, id) }, avisoEn + pausa)
            return
        }

        // Own-voice playback runs on hiloSonar, one notice after another, the same thread
        // prepararVoz loads on.
        hiloSonar.execute { decirConVozPropia(idVoz, texto, id, avisoEn + pausa) }
    }

    private fun decirConTelefono(texto: String, id: String) {
        if (detenido) return
        motores[id] = MOTOR_TELEFONO

        // With no phone engine ready the notice fails at once so the queue moves on.
        if (!listoTelefono) return terminar(id, false)

        try {
            tts.setSpeechRate(velocidad().tasa)
        } catch (e: Exception) {
        }
        // A rejected speak usually means the engine died; it is rebuilt and the text kept to
        // repeat.
        if (tts.speak(texto, TextToSpeech.QUEUE_ADD, null, id) != TextToSpeech.SUCCESS) {
            reconectar(texto, id)
        }
    }

    private fun decirConVozPropia(idVoz: String, texto: String, idPago: String, listaEn: Long) {
        // El aviso es de la voz propia solo desde que empezó a sonar; antes,
        // si algo falla, lo dice el teléfono.
        var tomada = false
        var reproductor: ReproductorVoz? = null
        try {
            val piper = cargar(idVoz) ?: throw IllegalStateException("no cargó")
            val largo = velocidad().largo
            val frases = SintetizadorPiper.frases(texto).ifEmpty { listOf(texto) }

            // Se piden todas de una vez: mientras una suena, la siguiente se arma.
            val pedidos = frases.map { hiloArmar.submit<ShortArray> { piper.sintetizar(it, largo) } }

            // Only the first phrase is awaited before playback; the rest keep synthesising on
            // hiloArmar while earlier ones play.
            val primera = pedidos[0].get()
            if (primera.isEmpty()) error("sin sonido")

            // La voz entra a la hora marcada, no apenas está lista.
            val espera = listaEn - SystemClock.uptimeMillis()
            // Waiting here keeps the voice from cutting into the sound: with a 600 ms entry offset
            // and synthesis done after 200 ms, playback sleeps the remaining 400 ms.
            if (espera > 0) SystemClock.sleep(espera)

            if (detenido) {
                // Stopped during the wait: pending syntheses are cancelled and nothing is
                // reported, because detenerYVaciar already emptied the queue.
                pedidos.forEach { it.cancel(true) }
                return
            }

            val salida = ReproductorVoz(piper.muestreo).also {
                reproductor = it
                sonando = it
            }
            salida.empezar()

            motores[idPago] = idVoz
            // From here the notice belongs to the own voice, so a later error is not handed to the
            // phone.
            tomada = true
            cola.iniciado(idPago)

            var sano = salida.escribir(primera)
            for (futuro in pedidos.drop(1)) {
                if (!sano) break
                val siguiente = futuro.get()
                // Una pausa corta entre frase y frase.
                sano = salida.silencio(PAUSA_ENTRE_FRASES_MS) && salida.escribir(siguiente)
            }
            // Cut short, the phrases still waiting are not built: none of them keeps using the
            // synthesizer that a voice change or liberar closes next.
            pedidos.forEach { it.cancel(true) }
            // terminar is always called so the player drains, even when an earlier write already
            // failed.
            sano = salida.terminar() && sano

            if (!detenido) terminar(idPago, sano)
        } catch (t: Throwable) {
            Log.w(TAG, "Voz $idVoz: ${t.javaClass.simpleName}", t)
            reproductor?.liberar()
            // Si falló antes de sonar, esa voz queda marcada y no se vuelve a intentar.
            if (!tomada && !detenido) vozFallida = idVoz
            // Sin haber sonado, el aviso pasa al teléfono; ya empezado, se da por fallido.
            if (!detenido) if (!tomada) mainHandler.post { decirConTelefono(texto, idPago) } else terminar(idPago, false)
        } finally {
            // Si otro reproductor ya tomó el mando, el puntero es de él.
            if (sonando === reproductor) sonando = null
        }
    }

    private fun terminar(idPago: String, exito: Boolean) {
        // Under the queue's lock, so a notice that ends at the same time on another thread cannot
        // change the engine between setting it and reporting it.
        synchronized(cola) {
            // El motor que dijo el aviso queda para alTerminar.
            motorTerminado = motores.remove(idPago) ?: MOTOR_TELEFONO
            // Las pruebas no pasan por la cola: se avisa directamente.
            pruebas.remove(idPago)?.let { return it(exito) }
            cola.terminado(idPago, exito)
        }
    }

    private fun reconectar(texto: String, id: String) {
        // Only one retry at a time: if a reconnection is already pending, this notice fails right
        // away instead of replacing the one waiting.
        if (porRepetir != null) return terminar(id, false)
        porRepetir = texto to id
        try {
            tts.shutdown()
        } catch (e: Exception) {
        }
        // The new engine reports through onInit again, which repeats porRepetir without sound.
        tts = TextToSpeech(context, this)
    }

    /**
     * Hay algo en la cola, sonando con la voz propia o una prueba en curso.
     */
    val ocupado: Boolean
        get() = cola.pendientes > 0 || sonando != null || pruebas.isNotEmpty()

    private fun propiaDisponible(id: String = voz()): Boolean {
        // Same conditions decir uses to pick the own voice, so tests and onInit agree with real
        // playback.
        return id != MOTOR_TELEFONO && id != vozFallida && AlmacenVoces.lista(context, id)
    }

    /** Solo una voz cargada a la vez: la anterior se cierra. */
    @Synchronized
    private fun cargar(id: String): SintetizadorPiper? {
        // Loading is synchronized; the same id reuses the open synthesizer, any other closes it
        // first, so only one model is in memory.
        if (vozCargada == id && sintetizador != null) return sintetizador
        sintetizador?.close()
        sintetizador = null
        vozCargada = null
        return try {
            SintetizadorPiper(AlmacenVoces.modelo(context, id), AlmacenVoces.config(context, id))
                .also { sintetizador = it; vozCargada = id }
        } catch (t: Throwable) {
            Log.w(TAG, "No cargó la voz $id", t)
            // A load failure marks the voice too, so decir falls back without retrying the model
            // every notice.
            vozFallida = id
            null
        }
    }

    @Synchronized
    private fun liberarVoz() {
        sintetizador?.close()
        sintetizador = null
        vozCargada = null
    }

    override fun onInit(status: Int) {
        var hablaEsp = false
        if (status == TextToSpeech.SUCCESS) {
            val colombiano = Locale.forLanguageTag("es-CO")
            // Results below LANG_AVAILABLE mean no usable Spanish; the phone engine then stays not
            // ready.
            var esp = tts.setLanguage(colombiano)
            hablaEsp = esp != TextToSpeech.LANG_MISSING_DATA && esp != TextToSpeech.LANG_NOT_SUPPORTED
            // Si no está el colombiano, cae al español genérico.
            if (!hablaEsp) {
                esp = tts.setLanguage(Locale.forLanguageTag("es"))
                hablaEsp = esp != TextToSpeech.LANG_MISSING_DATA && esp != TextToSpeech.LANG_NOT_SUPPORTED
            }
            if (hablaEsp) {
                tts.setSpeechRate(velocidad().tasa)
                // Un poco más grave.
                tts.setPitch(0.95f)
                // La cola depende de estos avisos para soltar el siguiente.
                tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String) {
                        // Phone utterance ids are the ones given to speak, so payment and test ids
                        // come back here unchanged.
                        cola.iniciado(id)
                    }
                    override fun onDone(id: String) {
                        terminar(id, true)
                    }
                    @Deprecated("Requerido por versiones viejas de Android")
                    override fun onError(id: String) {
                        terminar(id, false)
                    }
                    override fun onError(id: String, codigo: Int) {
                        terminar(id, false)
                    }
                })
            }
        }
        listoTelefono = hablaEsp

        // Antes de repetir lo que se había callado, la cola tiene que saber que
        // ya hay motor.
        // Lo que cantaba el teléfono vuelve sin sonido: el ruido ya se dio.
        val pendiente = porRepetir.also { porRepetir = null }
        // The queue is told an engine exists before the pending text is spoken again, so it does
        // not stay blocked when the phone came back or the own voice is usable.
        cola.motorListo(hablaEsp || propiaDisponible())
        // The repeat is dropped and closed as failed when Spanish is missing, playback was
        // stopped, or speak is rejected a second time.
        if (pendiente != null && (!hablaEsp || detenido || tts.speak(pendiente.first, TextToSpeech.QUEUE_ADD, null, pendiente.second) != TextToSpeech.SUCCESS)) {
            terminar(pendiente.second, false)
        }
    }

    /**
     * Anuncia un pago.
     *
     * @param atrasado true para anunciarlo con la frase de pago atrasado.
     * @param llegada instante en que el pago quedó en turno.
     */
    fun anunciarPago(
        pago: Pago,
        conPunto: Boolean = false,
        atrasado: Boolean = false,
        llegada: Long = System.currentTimeMillis(),
        decirQuien: Boolean = true,
    ) {
        if (detenido) return
        val negocio = if (conPunto) pago.nombreParaVoz else null
        cola.agregar(
            ColaAnuncios.Item(
                pagoId = pago.id,
                texto = texto(pago, negocio, atrasado, decirQuien),
                monto = pago.valor,
                atrasado = atrasado,
                llegada = llegada,
                puntoId = pago.puntoId,
                negocio = negocio,
            ),
        )
    }

    private fun texto(pago: Pago, negocio: String?, atrasado: Boolean, decirQuien: Boolean): String {
        // Quién pagó, solo si se pide.
        val quien = if (decirQuien) FrasesAviso.quienDe(pago.pagador) else null
        return if (atrasado) FrasesAviso.atrasado(pago.valor, quien, negocio)
        else FrasesAviso.unPago(pago.valor, quien, negocio)
    }

    /**
     * Callado y sin nada pendiente.
     *
     * Devuelve los pagos que estaban esperando cantarse.
     */
    fun detenerYVaciar(): List<Long> {
        detenido = true
        porRepetir = null
        // Clears pending sounds and delayed phone speech, and also anything posted by playback
        // threads.
        mainHandler.removeCallbacksAndMessages(null)
        val pendientes = cola.vaciar()
        // Una prueba a medio sonar no debe quedar colgada.
        pruebas.keys.toList().forEach { pruebas.remove(it)?.invoke(false) }
        motores.clear()
        // Y se corta lo que esté sonando con la voz propia.
        sonando?.cortar()
        try {
            tts.stop()
        } catch (e: Exception) {
        }
        return pendientes
    }

    fun reanudar() {
        // Only lifts the stop; emptied payments are not restored, the caller gets them from
        // detenerYVaciar.
        detenido = false
    }

    /**
     * Canta UNA frase de prueba, con la voz propia o la del celular, y avisa
     * al terminar. Va aparte de la cola de pagos.
     */
    fun decirPrueba(texto: String, vozPedida: String? = null, conSonido: Boolean = true, alTerminar: (Boolean) -> Unit) {
        // Sin ningún motor que hable, la prueba falla de una vez; con una voz pedida, cuenta esa.
        if (detenido || (!listoTelefono && !propiaDisponible(vozPedida ?: voz()))) return alTerminar(false)
        // Con su propio id, no con el de un pago.
        val id = "prueba-${System.nanoTime()}"
        pruebas[id] = alTerminar
        decir(texto, id, vozPedida, conSonido)
    }

    /** Saca de la cola a los pagos a los que ya no les toca voz. Devuelve lo quitado. */
    fun quitarPuntos(permitidos: Set<Long>): List<Long> = cola.quitarPuntos(permitidos)

    fun liberar() {
        detenerYVaciar()
        tts.shutdown()
        // Freeing is queued behind any playback in progress, then the executors take no more work.
        hiloSonar.execute { liberarVoz() }
        hiloSonar.shutdown()
        hiloArmar.shutdown()
    }

    companion object {
        private const val TAG = "SpeechManager"

        /** El motor de voz del celular. */
        const val MOTOR_TELEFONO = "telefono"

        // Pausa entre frases de la voz propia.
        private const val PAUSA_ENTRE_FRASES_MS = 150
    }
}
