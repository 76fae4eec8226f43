package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.AsistenteBancoLogica
import com.obberix.app.logica.CorreoLogica
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val config = Configuracion(application)

    fun pasoBanco(paso: String) {
        val a = asistente ?: return; erroresBanco = emptyMap()
        // Going back to the bank choice stops watching and clears the request, test, answer and
        // address so the wizard starts fresh.
        if (paso == "banco") vigilaPruebaJob?.cancel()
        asistente = when (paso) {
            "banco" -> a.copy(paso = paso, solicitud = null, prueba = null, tiene = null, revision = null, correo = "")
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
                val b = withContext(Dispatchers.IO) { ApiObberix.guardarBanco(BancoDatos.BASE, t, a.puntoId, n) }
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
        private set
    private var revisaNombreJob: Job? = null
    fun revisarNombreNequi(texto: String, esperaMs: Long = 400) {
        revisaNombreJob?.cancel(); val a = asistente ?: return; val n = AsistenteBancoLogica.limpiarNombre(texto)
        val t = config.tokenPunto ?: return
        if (n.length < 2) { asistente = a.copy(revision = null); revisandoNombre = false; return }
        revisandoNombre = true; revisaNombreJob = viewModelScope.launch {
            // After the debounce the check is skipped when the point changed or the captured step
            // is no longer "nombre"; a new call cancels this job, so only the last keystroke
            // reaches the server.
            if (esperaMs > 0) delay(esperaMs); if (asistente?.puntoId != a.puntoId || a.paso != "nombre") return@launch
            // A previous result for the same cleaned name is reused instead of asking the server
            // again.
            val s = a.revision?.takeIf { it.nombre == n } ?: run {
                try { withContext(Dispatchers.IO) { ApiObberix.bancoDisponible(BancoDatos.BASE, t, a.puntoId, n) } }
                catch (_: Exception) { asistente = a.copy(revision = NombreNequiRevision(n, "no_revisado", 0), tieneError = false); revisandoNombre = false; return@launch }
            }; if (asistente?.puntoId == a.puntoId) { asistente = a.copy(revision = s, tieneError = s.estado == "ya_registrado"); revisandoNombre = false }
        }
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
                val b = withContext(Dispatchers.IO) { ApiObberix.guardarBancoCorreo(BancoDatos.BASE, t, a.puntoId, c, p) }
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

    private var vigilaPruebaJob: Job? = null
    private var capturaAyuda: Pair<Int, Int>? = null
    var imagenCrear: Pair<Int, Int>? = null
    var motivoAyuda by mutableStateOf<String?>(null)
    var nombreEnNequi by mutableStateOf("")

    /** Pasos del asistente en los que se vigila la prueba. */
    private val VIGILADOS: List<String>
}
