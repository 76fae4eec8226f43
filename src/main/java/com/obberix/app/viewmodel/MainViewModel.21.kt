package com.obberix.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.AsistenteBancoLogica
import com.obberix.app.model.PuntoCuenta
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val config = Configuracion(application)

    private var imagenCrear: Pair<Int, Int>? = null

    private var revisaNombreJob: Job? = null

    fun yaConfigureBanco() {
        val a = asistente ?: return
        val t = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { guardarConfiguracionBanco(t, a) }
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
                    val s = withContext(Dispatchers.IO) { consultarPuntoBanco(t, a) }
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
                            kotlinx.coroutines.delay(4_000)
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
                        nombreTarjeta = nombre,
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
                kotlinx.coroutines.delay(4_000)
            }
        }
    }

    fun cancelarSolicitudBanco(id: Long) {
        val t = config.tokenPunto ?: return
        viewModelScope.launch {
            try { withContext(Dispatchers.IO) { cancelarSolicitudRemota(t, id) } }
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
                withContext(Dispatchers.IO) { cancelarCambioNequiRemoto(t, p, nombre) }
                cargarPuntos()
                cargarYo()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo cancelar el cambio. Revise el internet.")
            }
        }
    }
}
