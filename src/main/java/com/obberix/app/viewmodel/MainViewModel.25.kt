package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.config.Configuracion
import com.obberix.app.model.Vendedor
import com.obberix.app.model.VersionApp
import com.obberix.app.service.PagoService
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    internal val config = Configuracion(application)

    // Último APK descargado.
    private var apkDescargado: java.io.File? = null

    // Se consulta durante la descarga para poder abortarla.
    @Volatile
    internal var cancelarDescarga = false

    var avisoActualizacion by mutableStateOf<VersionApp?>(null)
        private set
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
                withContext(Dispatchers.IO) { quitarAccesoEnServidor(token, v) }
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
                val v = withContext(Dispatchers.IO) { consultarVersionDisponible() }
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
    private var mensajeActualizacionJob: kotlinx.coroutines.Job? = null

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

    companion object {
        /**
         * Fixed when the class loads, so a later change of the device time zone is not seen by
         * hoy().
         */
        val ZONA: ZoneId = ZoneId.systemDefault()

        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }
}
