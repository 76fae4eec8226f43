package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.model.BandejaMensajes
import com.obberix.app.model.HorarioSol
import com.obberix.app.model.ListaSolicitudes
import com.obberix.app.model.Pago
import com.obberix.app.model.PagoPlan
import com.obberix.app.model.ResumenMes
import com.obberix.app.model.SolicitudEliminar
import com.obberix.app.model.Vendedor
import com.obberix.app.network.ApiObberix
import com.obberix.app.network.ApiObberix.ErrorApi
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file shows part of the MainViewModel class: its message inbox, service requests,
// account and receipt actions, and the demo setters. The other parts declare the rest.
// Members used here and declared in other parts:
//   val ZONA: ZoneId (companion)
//   config: Configuracion
//   val esDueno: Boolean
//   private fun setCodigoVendedor(vendedor: Vendedor)
//   fun manejarError(e1: Exception, z: Boolean = false, s1: String? = null)
//   private fun setFechaPg(fecha: FechaPg)
//   private fun setPagosPg(pagos: List<Pago>)
//   private fun setCargandoPg(z: Boolean)
//   private fun setErrorPg(s1: String?)
//   private fun setMesMm(mes: YearMonth)
//   private fun setPagosMm(pagos: List<Pago>)
//   private fun setPrevMm(mes: ResumenMes?)
//   private fun setErrorMm(s1: String?)
//   private fun setPagosPlan(lista: List<PagoPlan>)
//   var bajandoComprobante: Long?
//   var enviandoEliminar: Boolean
class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /** Fecha de hoy en la zona horaria de la app. */
        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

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
                    ApiObberix.pedirEliminarCuenta(token, clave, razon, detalle)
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
        private set
    var errorMensajes by mutableStateOf<String?>(null)
        private set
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
                bandeja = ApiObberix.leerMensajes(token)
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
            importanteNoVisto = mensajes.firstOrNull { it.importante && !it.leido },
        )
        // The local update above happens even without a token or in the demo; only the server
        // notice is skipped.
        val token = config.tokenPunto ?: return
        // In the demo the injected inbox ids do not exist on the server, so nothing is sent.
        if (demostrandoMensajes) return
        viewModelScope.launch {
            // Other failures are dropped: the message stays read locally even if the server never
            // learns it.
            try { ApiObberix.marcarLeido(token, id) }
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
        private set
    var errorSolicitudes by mutableStateOf<String?>(null)
        private set
    /** Una solicitud (nueva o cerrada en línea) tarda un instante en subir; mientras, se bloquean
     *  más envíos. */
    var enviandoSolicitud by mutableStateOf(false)
        private set

    /** Descarga las solicitudes (solo el dueño). */
    fun cargarSolicitudes(mirando: Boolean = false) {
        val token = config.tokenPunto ?: return
        if (!esDueno || demostrandoMensajes) return
        viewModelScope.launch {
            try {
                solicitudes = ApiObberix.leerSolicitudes(token, mirando)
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
                ApiObberix.marcarSolicitudesVistas(token)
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
                    abierto = false,
                    proximoTexto = "hoy desde las 9:00 a. m.",
                    horario = "lunes a sábado, 9:00 a. m. a 6:00 p. m.",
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
                val r = ApiObberix.enviarSolicitud(token, tema, puntoId, texto)
                alTerminar(r.codigo, r.horario, null)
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
                val lista = withContext(Dispatchers.IO) { ApiObberix.cerrarSolicitud(token, codigo) }
                solicitudes = lista
                bandeja = bandeja?.copy(enProceso = lista.enProceso)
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
                val archivo = ApiObberix.bajarComprobante(token, id, getApplication())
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
    internal fun demostracionPagosPlan(lista: List<PagoPlan>) { setPagosPlan(lista) }

    // Hora de PRUEBA del saludo (0..23), o null = hora real.
    internal var horaSaludoDemo by mutableStateOf<Int?>(null)

    /** Carga el vendedor inyectado por demo (solo para validar la vista sin internet). */
    internal fun demostracionLlaveVendedor(v: Vendedor) { setCodigoVendedor(v) }

    /** Carga Mis movimientos y resúmenes inyectados por demo para validar la vista sin internet. */
    internal fun demostracionMm(mes: YearMonth, pagos: List<Pago>, prev: ResumenMes?) {
        // The error is cleared so an earlier failed load does not hide the injected data.
        setMesMm(mes); setPagosMm(pagos); setPrevMm(prev); setErrorMm(null)
    }

    /** Carga Pagos del día inyectados por demo para validar la vista sin internet. */
    internal fun demostracionPg(fecha: FechaPg, pagos: List<Pago>) {
        // Loading is set to false last, so the view never shows the spinner over the injected
        // list.
        setFechaPg(fecha); setPagosPg(pagos); setErrorPg(null); setCargandoPg(false)
    }
}
