package com.obberix.app.viewmodel

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.CatalogoVoces
import com.obberix.app.network.ApiObberix
import com.obberix.app.service.PagoService
import com.obberix.app.speech.DescargaVoces
import com.obberix.app.speech.MuestraVoz
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Excerpt: this file shows part 24 of 26 of the MainViewModel class. This part holds the
// voice sample playback, the loading and closing of seller and mobile phone data, and the
// seller window state. conRed, config and catalogoVoces are assigned in the init block.
// Members used here and declared in other parts:
//   val esDueno: Boolean / val tokenPunto: String? (of Configuracion)
//   var probarSinRed: String? (internal set)
//   var vendedores: List<Vendedor> (private set)
//   var codigoVendedor: Vendedor? (private set)
//   var ventanaVendedor: Boolean (private set)
//   val guardandoVendedor: Boolean
//   var errorVendedor: String? (private set)
//   fun manejarError(e1: Exception, z: Boolean = false, s1: String? = null)
//   val fraseMuestra: String
//   pedirVendedores, pedirCelulares, cerrarCelularRemoto, probarVozMuestra
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val conRed: Boolean

    private val config: Configuracion

    private val catalogoVoces: CatalogoVoces?

    /** Pide al servicio que prepare la voz, si está en marcha. */
    private fun avisarServicioVoz(deNuevo: Boolean) {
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
        // This holds the last event seen by this collector. Only consecutive repeats are dropped;
        // an event that comes back after a different one is passed on again.
        var ultimo: Any? = null
        viewModelScope.launch {
            EventosPago.flujo.collect { ev ->
                // Un mismo aviso repetido no se vuelve a pasar al servicio.
                if (ev == ultimo) return@collect
                ultimo = ev
                if (DescargaVoces.conInternet(ctx)) avisarServicioVoz(false)
            }
        }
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
                vendedores = withContext(Dispatchers.IO) { pedirVendedores(token) }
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
                withContext(Dispatchers.IO) { pedirCelulares(token) }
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
                    withContext(Dispatchers.IO) { cerrarCelularRemoto(token, id) }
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

    companion object {
        /** El día lo parte Colombia, no el reloj del teléfono. */
        val ZONA: ZoneId = ZoneId.of("America/Bogota")

        /**
         * The date is taken in Bogotá time, so near midnight it can differ from the phone's own
         * date.
         */
        fun hoy(): LocalDate = LocalDate.now(ZONA)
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
        viewModelScope.launch(Dispatchers.IO) { probarVozMuestra(ctx, v, id) }
    }
}
