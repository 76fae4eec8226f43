package com.obberix.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.network.ApiObberix
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val config = Configuracion(application)

    companion object {
        /** Fecha de hoy en la zona del negocio. */
        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    // ===== Términos del servicio =============================================

    /**
     * Baja los términos del servicio. Si falla, queda el aviso en errorTerminos.
     */
    fun cargarTerminos() {
        // Skips the request when the terms are already loaded or a load is flagged as running.
        if (terminos != null || cargandoPolitica) return
        viewModelScope.launch {
            // Any failure while fetching leaves terminos null, and that null is what sets the
            // error message below.
            terminos = try {
                withContext(Dispatchers.IO) { cargarTerminosRemoto() }
            } catch (e: Exception) {
                null
            }
            if (terminos == null) {
                errorTerminos = "No se pudieron cargar los t\u00e9rminos. Revise el internet."
            }
        }
    }

    /** “Ahora no”: deja los términos para después. */
    fun posponerTerminos() {
        terminosPospuestos = true
        errorTerminos = null
    }

    /** Registra la aceptación de los términos de este negocio, con su token. */
    fun aceptarTerminos() {
        val t = terminos ?: return
        val token = config.tokenPunto ?: return
        // Guards against a double tap sending the acceptance twice while one request is still
        // running.
        if (aceptandoTerminos) return
        aceptandoTerminos = true
        errorTerminos = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { guardarTerminosRemoto(token, t) }
                // Only the pending-terms flag changes; a null account stays null.
                cuenta = cuenta?.copy(terminosPendientes = false)
            } catch (e: ApiObberix.ErrorApi) {
                // Outdated terms are dropped and fetched again, so the next acceptance is sent
                // with the current text rather than the rejected one.
                if (e.error == "terminos_desactualizados") {
                    terminos = null
                    cargarTerminos() // se cargan de nuevo antes de pedir otra vez
                }
                errorTerminos = if (e.error == "terminos_desactualizados") {
                    "Los t\u00e9rminos cambiaron. L\u00e9alos de nuevo y acepte."
                } else "No se pudo guardar (${e.codigo}). Intente de nuevo."
            } catch (e: Exception) {
                errorTerminos = "No hay conexi\u00f3n con el servidor. Revise el internet."
            }
            // Cleared on every path, including errors, so the user can try to accept again.
            aceptandoTerminos = false
        }
    }

    // ===== Registro del negocio ==============================================

    /**
     * Crea la cuenta con lo escrito en la pantalla. Hacen falta la política de datos
     * y los términos ya cargados.
     */
    fun registrarse(datos: JSONObject, foto: ByteArray?, alTerminar: (Boolean) -> Unit) {
        // Both documents must already be loaded, because they are sent along with the registration
        // data.
        val pol = politica ?: run {
            error = "Cargue la pol\u00edtica de datos antes de registrarse."
            return
        }
        val term = terminos ?: run {
            error = "Cargue los t\u00e9rminos del servicio antes de registrarse."
            return
        }
        // A registration already in progress ignores further calls, and in that case alTerminar is
        // never called.
        if (registrando) return
        registrando = true
        error = null
        viewModelScope.launch {
            registrarseRemoto(datos, pol, term, foto) { ok -> alTerminar(ok) }
        }
    }

    // ===== Entrada con la cuenta ==============================================

    /**
     * Ingreso con la cédula o NIT y la contraseña. alTerminar recibe true si entró.
     * [cerrarSesion] es la sesión que se cierra para dejar espacio si el cupo está lleno.
     */
    fun iniciarSesion(
        documento: String,
        clave: String,
        puntoId: Long? = null,
        cerrarSesion: Long? = null,
        alTerminar: (Boolean) -> Unit
    ) {
        // Only digits are kept, so dots, dashes or spaces in a cédula or NIT are ignored; 5 to 15
        // digits are required, e.g. "1.023.456-7" becomes "10234567".
        val doc = documento.filter { it.isDigit() }
        if (doc.length !in 5..15 || clave.isEmpty()) {
            error = "Escriba su c\u00e9dula o NIT y su contrase\u00f1a."
            return
        }
        iniciandoSesion = true
        error = null
        errorCodigo = null
        // Closable sessions from an earlier attempt are cleared so a stale list is not shown after
        // a new login.
        cerrables = emptyList()
        viewModelScope.launch {
            var exito = false
            var activ: ApiObberix.Activacion? = null
            try {
                val a = withContext(Dispatchers.IO) { iniciarSesionRemoto(doc, clave, puntoId, cerrarSesion) }
                activ = a
                guardarNegocio(
                    token = a.token,
                    rol = "dueno",
                    puntoId = a.puntoId ?: 0L,
                    puntoNombre = a.puntoNombre,
                    diagnostico = a.credencialDiagnostico
                )
                negociosParaEscoger = emptyList()
                exito = true
            } catch (e: ApiObberix.ErrorApi) {
                errorCodigo = e.error
                // A cupo_lleno error counts as a full quota only when its body carries sessions to
                // close; otherwise it falls through to the later cupo_lleno branch and shows the
                // server's message.
                val lista = if (e.error == "cupo_lleno") ApiObberix.SesionCerrable.deError(e.cuerpo) else emptyList()
                when {
                    lista.isNotEmpty() -> {
                        // Cupo lleno: se guardan las sesiones que se pueden cerrar.
                        cerrables = lista
                        cupoCerrables = e.cuerpo.optInt("cupo")
                        // Remembers which business the closable sessions belong to, so a retry
                        // that closes one can ask for the same business.
                        puntoCerrables = puntoId
                    }
                    e.error == "demasiados_intentos" -> error = "Demasiados intentos. Espere 10 minutos."
                    e.error == "cuenta_bloqueada" -> error = "Demasiados intentos fallidos. Espere 15 minutos o escr\u00edbanos por WhatsApp."
                    e.error == "datos_incorrectos" -> error = "La c\u00e9dula o la contrase\u00f1a no coinciden."
                    e.error == "sin_negocio" -> error = "Su cuenta no tiene negocios activos. Escr\u00edbanos por WhatsApp."
                    e.error == "varios_negocios" -> {
                        val lista = e.cuerpo.optJSONArray("negocios")
                        // A missing "negocios" array gives an empty choice list; the !! runs only
                        // when the range is not empty, so lista is not null there.
                        negociosParaEscoger = (0 until (lista?.length() ?: 0)).map { i ->
                            val o = lista!!.getJSONObject(i)
                            o.getLong("id") to o.getString("nombre")
                        }
                    }
                    e.error == "cupo_lleno" -> {
                        // Sin lista de sesiones: se muestra la razón del servidor.
                        val razon = e.cuerpo.optString("mensaje")
                        error = if (razon.isNotBlank()) razon else
                            "Su cuenta ya tiene abiertos todos los celulares permitidos. Cierre uno o escr\u00edbanos por WhatsApp."
                    }
                    else -> error = "El servidor respondi\u00f3 con un error (${e.codigo})."
                }
            } catch (e: Exception) {
                error = "No hay conexi\u00f3n con el servidor. Revise el internet."
            }
            iniciandoSesion = false
            // sesionAbierta runs after the busy flag is cleared and before alTerminar, only on
            // success, so the caller sees the account already updated.
            if (exito) {
                sesionAbierta(activ?.cuenta, activ?.sinPuntos == true)
            }
            alTerminar(exito)
        }
    }

    /** Negocio para el que se pidieron las sesiones que se pueden cerrar. */
    private var puntoCerrables: Long? = null
}
