package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.config.ModoAviso
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.logica.FrasesAviso
import com.obberix.app.model.NotaPago
import com.obberix.app.model.Pago
import com.obberix.app.network.ApiObberix
import com.obberix.app.speech.DescargaVoces
import com.obberix.app.speech.SonidoPago
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// conRed en false: no se llama al servidor ni se reproducen sonidos de prueba.
class MainViewModel(application: Application, private val conRed: Boolean) : AndroidViewModel(application) {

    companion object {
        val ZONA: ZoneId = ZoneId.of("America/Bogota")

        /**
         * Today's date is always taken in the Bogotá zone, so the day does not depend on the
         * phone's time zone.
         */
        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    // ── Configuración ─────────────────────────────────────────────────
    internal val config = Configuracion(application)

    /** Ids de los pagos que llegaron y todavía no se han abierto; al abrir uno se quita. */
    val nuevos = mutableStateListOf<Long>()

    private var avisoJob: Job? = null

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
                manejarError(e, aviso = "No se pudo eliminar. Revise el internet.")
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
                val completo = withContext(Dispatchers.IO) { api.pago(token, p.id) }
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
        if (limpio.codePointCount(0, limpio.length) > 200) {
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

    private fun ponerNota(pagoId: Long, nota: NotaPago?) {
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

    private fun ponerVoz(id: String) {
        config.vozAvisos = id
        vozAvisos = id
        avisarServicioVoz(false)
    }

}
