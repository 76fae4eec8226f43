package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.AsistenteBancoLogica
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    // Imagen de evidencia del caso: (número, total). Solo se anota en el caso
    // si el formulario venía del paso "crear".
    private var capturaAyuda: Pair<Int, Int>? = null

    private val config: Configuracion

    // Crea el caso de ayuda con el motivo elegido. Si el asistente no está en
    // "necesito", el paso actual se guarda como pasoAntes del caso.
    fun pedirCaso(motivo: String?) {
        val a = asistente ?: return
        if (guardandoBanco) return
        if (motivo == null) {
            setErroresBanco(mapOf("general" to "Toque lo que más se parece a lo que le pasa."))
            return
        }
        val nombre = if (motivo in AsistenteBancoLogica.MOTIVOS_CON_NOMBRE)
            AsistenteBancoLogica.limpiarNombre(nombreEnNequi)
        else
            null
        if (nombre != null && nombre.length < 2) {
            setErroresBanco(mapOf("nombreEnNequi" to "Escriba el nombre tal cual sale en Nequi."))
            return
        }
        // Without a point token nothing is sent and no message is shown. This happens before the
        // flag is set, so nothing stays locked.
        val tk = config.tokenPunto ?: return
        // Outside "necesito" the stored image is dropped, so the image note can only come through
        // when the case is asked from "necesito" and that step's pasoAntes is already "crear".
        if (a.paso != "necesito") capturaAyuda = null
        val conAntes = if (a.paso != "necesito") a.copy(pasoAntes = a.paso) else a
        val imagen = capturaAyuda
            ?.takeIf { conAntes.pasoAntes == "crear" }
            ?.let { " · imagen ${it.first} de ${it.second}" }
            ?: ""
        val paso = AsistenteBancoLogica.paraCaso(conAntes)?.let {
            // The image note goes only on the label of the step the user came from. If paraCaso
            // gives another text, it is left as is.
            if (it == AsistenteBancoLogica.etiquetaPaso(conAntes.pasoAntes)) it + imagen else it
        }
        guardandoBanco = true
        viewModelScope.launch {
            try {
                val c = withContext(Dispatchers.IO) {
                    crearCaso(tk, a, motivo, paso, nombre)
                }
                // Solo se actualiza si sigue abierto el mismo punto.
                if (asistente?.puntoId == a.puntoId) {
                    asistente = conAntes.copy(paso = "caso", caso = c, motivo = motivo)
                }
                // The form is cleared even when the point changed, because the case was still
                // created on the server.
                motivoAyuda = null
                nombreEnNequi = ""
            } catch (e: Exception) {
                setErroresBanco(
                    mapOf(
                        "general" to if (e is ApiObberix.ErrorApi)
                            "No se pudo enviar. Inténtelo otra vez."
                        else
                            "No hay conexión con el servidor. Inténtelo otra vez."
                    )
                )
                manejarError(e, true)
            }
            // Reached after success and after failure, so a failed send never leaves the button
            // blocked.
            guardandoBanco = false
        }
    }

    // Avisa por qué otro banco paga el cliente, con su celular para localizarlo.
    fun avisarOtroBanco(
        banco: String?,
        cual: String,
        nombre: String,
        telefono: String,
        autoriza: Boolean
    ) {
        // Spaces and dashes are dropped before checking, so "300 123-4567" becomes "3001234567"
        // and passes.
        val tel = telefono.filter { it.isDigit() }
        val fallo = when {
            banco == null -> "Toque el banco de su cuenta."
            !Regex("^3\\d{9}$").matches(tel) -> "El celular debe tener 10 dígitos y empezar por 3."
            !autoriza -> "Para escribirle necesitamos su autorización."
            else -> null
        }
        if (fallo != null) {
            setErroresBanco(mapOf("general" to fallo))
            return
        }
        // Validation runs first, so input errors show even while another send is in progress.
        if (guardandoBanco) return
        guardandoBanco = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // banco cannot be null here, because the check above returns first.
                    enviarAvisoOtroBanco(banco!!, cual, nombre, tel)
                }
                // Copies the current assistant, not the one from the start. If it was closed
                // meanwhile, it stays null.
                asistente = asistente?.copy(paso = "otroListo")
                setErroresBanco(emptyMap())
            } catch (_: Exception) {
                // Se conserva todo para reintentar con un toque.
                setErroresBanco(mapOf("general" to "No se pudo enviar. Inténtelo otra vez."))
            }
            guardandoBanco = false
        }
    }

    // Envío en curso de un interesado; evita mandarlo dos veces.
    var enviandoInteresado by mutableStateOf(false)

    fun avisarInteresado(
        banco: String,
        cual: String,
        nombre: String,
        telefono: String,
        alTerminar: (Boolean) -> Unit
    ) {
        if (enviandoInteresado) return
        enviandoInteresado = true
        error = null
        viewModelScope.launch {
            val ok = try {
                withContext(Dispatchers.IO) {
                    enviarInteresado(banco, cual, nombre, telefono)
                }
                true
            } catch (e: ApiObberix.ErrorApi) {
                error = if (e.codigo == 429)
                    "Demasiados intentos. Espere 10 minutos."
                else
                    "No se pudo enviar. Inténtelo otra vez."
                false
            } catch (_: Exception) {
                error = "No hay conexión con el servidor. Revise el internet."
                false
            }
            // The flag is cleared before the callback, so the callback may start a new send.
            enviandoInteresado = false
            alTerminar(ok)
        }
    }

    // Pide ayuda directa para el punto y abre WhatsApp con el mensaje que
    // devuelve el servidor.
    fun pedirAyudaBanco(abrir: (telefono: String, mensaje: String) -> Unit) {
        val a = asistente ?: return
        val tk = config.tokenPunto ?: return
        viewModelScope.launch {
            try {
                val ayuda = withContext(Dispatchers.IO) { consultarAyuda(tk, a) }
                // Copies the current assistant, so a point closed during the request is not
                // reopened.
                asistente = asistente?.copy(paso = "ayuda")
                // Si el servidor no manda el WhatsApp, se usa el del catálogo.
                abrir(
                    ayuda.optString("whatsapp", catalogoBancos?.whatsapp ?: ""),
                    ayuda.optString("mensaje")
                )
                // Reloads points after asking for help, because the request can change their state
                // on the server.
                cargarPuntos()
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo pedir la ayuda. Escríbanos por WhatsApp.")
            }
        }
    }
}
