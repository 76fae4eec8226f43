package com.obberix.app.viewmodel

import android.app.Application
import android.os.Build
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.model.CuentaResumen
import com.obberix.app.network.ApiObberix
import com.obberix.app.service.EstadoSesion
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        val ZONA: ZoneId = ZoneId.of("America/Bogota")
        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    internal val config = Configuracion(app)

    // Campos del formulario de registro.
    private val formRegistro = mutableStateMapOf<String, String>()

    fun activar(codigo: String, alTerminar: (Boolean) -> Unit) {
        // Uppercasing and dropping separators lets keys typed with spaces or dashes match; the
        // length check runs on the cleaned text, so "ab-12 cd" counts as 6 characters.
        val limpio = codigo.uppercase().filter(Char::isLetterOrDigit)
        if (limpio.length < 6) {
            error = "La llave tiene 8 letras y números."
            return
        }
        activando = true
        error = null
        errorCodigo = null
        viewModelScope.launch {
            val activo = try {
                val a = withContext(Dispatchers.IO) { pedirActivacion(this@MainViewModel, limpio) }
                guardarNegocio(
                    token = a.token,
                    rol = a.rol ?: "dueno",
                    puntoId = a.puntoId ?: 0,
                    nombre = a.puntoNombre ?: a.nombre,
                    vence = a.venceEn,
                    credencialDiagnostico = a.credencialDiagnostico,
                )
                // Solo se recuerda la llave cuando es de un vendedor.
                config.llaveVendedor = if (a.rol == "vendedor") limpio else null
                puedeVolverAEntrar = false
                true
            } catch (e: Exception) {
                // The server error name is kept apart from the message so callers can react to
                // "llave_en_uso" or "cupo_lleno" without parsing text.
                if (e is ApiObberix.ErrorApi) errorCodigo = e.error
                error = if (e is ApiObberix.ErrorApi) {
                    when (e.error) {
                        // El mensaje viene del servidor; si llega vacío se usa uno fijo.
                        "llave_en_uso" -> e.cuerpo.optString("mensaje").ifBlank {
                            "Esta llave ya está en uso en otro celular. Pídale al dueño que la libere."
                        }
                        "cupo_lleno" -> e.cuerpo.optString("mensaje").ifBlank {
                            "Esta cuenta ya tiene abiertos todos los celulares permitidos."
                        }
                        else -> when (e.codigo) {
                            // Vencida o revocada: la guardada ya no sirve, no la deje puesta.
                            404 -> {
                                // Only a stored vendor key matching the rejected one is cleared,
                                // so a mistyped key never erases a valid saved one; blocking
                                // re-entry keeps a dead key from being offered again.
                                if (limpio == config.llaveVendedor) {
                                    config.llaveVendedor = null
                                    puedeVolverAEntrar = false
                                }
                                "Esa llave no sirve: ya se venció, se la quitaron o está mal escrita."
                            }
                            409 -> "Esa llave es para un celular receptor de ObbeRix, no para esta app. No se gastó."
                            429 -> "Demasiados intentos. Espere 10 minutos."
                            else -> "El servidor respondió con un error (${e.codigo})."
                        }
                    }
                } else {
                    "No hay conexión con el servidor. Revise el internet."
                }
                false
            }
            activando = false
            // On failure only the roles are reread, so the screen keeps matching whatever session
            // was already stored.
            if (activo) sesionAbierta() else leerRoles()
            alTerminar(activo)
        }
    }

    // Datos del celular y de la app.
    internal fun infoDispositivo(): JSONObject = JSONObject()
        .put("modelo", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("android", Build.VERSION.RELEASE)
        .put("version", "3.12.1")
        .put("variante", "punto")
        .put("instalacion", config.instalacion)
        .put("reanuda", "si")

    private fun guardarNegocio(
        token: String, rol: String, puntoId: Long, nombre: String?,
        vence: String? = null, credencialDiagnostico: String? = null,
    ) {
        // Un token distinto: nada de la sesión anterior sobrevive.
        EstadoSesion.reiniciar()
        // A missing diagnostic credential leaves the stored one untouched instead of clearing it.
        if (credencialDiagnostico != null) config.credencialDiagnostico = credencialDiagnostico
        config.tokenPunto = token
        config.nombrePunto = nombre
        config.rolPunto = rol
        config.puntoId = puntoId
        // The payment cursor and the seen list are cleared so the new point starts reading
        // payments from the beginning instead of skipping them.
        config.cursorPagos = null
        config.pagosVistos = ""
        // El vencimiento lo da el servidor; si no se puede leer queda en 0.
        config.venceEnPunto = vence
            ?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrDefault(0L) } ?: 0L
        config.mensajeSalida = null
    }

    /** Tras entrar: estado fresco y a cargar. */
    internal fun sesionAbierta(cuentaNueva: CuentaResumen? = null, sinPuntosYa: Boolean = false) {
        // Roles are read first, because the steps that load data below depend on the role just
        // stored.
        leerRoles()
        mensajeSalida = null
        suspendido = false
        venceEn = config.venceEnPunto
        cuenta = cuentaNueva
        puntos = emptyList()
        negociosVendedor = emptyList()
        nombreVendedor = null
        // Passing true marks the points as already loaded, for a new account that is known to have
        // none.
        puntosCargados = sinPuntosYa
        errorPuntos = null
        programarVencimiento()
        refrescar()
        cargarYo()
        cargarPuntos()
    }

    /** Consulta en el servidor una cédula o NIT. */
    fun consultarDocumento(texto: String, alTerminar: (String?) -> Unit) {
        val limpio = texto.filter(Char::isDigit)
        // Only digits count, so "1.234.567-8" becomes 12345678 (8 digits); fewer than 5 or more
        // than 15 are rejected before any request.
        if (limpio.length !in 5..15) {
            error = "Escriba la cédula o el NIT, solo números."
            return
        }
        consultando = true
        error = null
        viewModelScope.launch {
            val estado = try {
                val e = withContext(Dispatchers.IO) { pedirEstadoDocumento(this@MainViewModel, limpio) }
                // The document is remembered only after the server answers, so a failed lookup
                // never feeds the registration.
                documentoRegistro = limpio
                e
            } catch (e: Exception) {
                error = if (e is ApiObberix.ErrorApi) {
                    if (e.codigo == 429) {
                        "Demasiados intentos. Espere 10 minutos."
                    } else {
                        "La cédula o NIT no es válida."
                    }
                } else {
                    "No hay conexión con el servidor. Revise el internet."
                }
                null
            }
            consultando = false
            alTerminar(estado)
        }
    }

    /** Trae la política de privacidad y los términos (una sola vez, salvo que se fuerce). */
    fun cargarPolitica(forzar: Boolean = false) {
        // A load already in progress is never doubled, even when forcing.
        if (cargandoPolitica || (politica != null && terminos != null && !forzar)) return
        if (forzar) {
            politica = null
            terminos = null
            // Forcing a reload also clears both acceptances, so the user must accept again the
            // text that gets shown.
            formRegistro["acepta"] = ""
            formRegistro["aceptaTerminos"] = ""
        }
        cargandoPolitica = true
        errorPolitica = false
        viewModelScope.launch {
            try {
                val (aviso, res) = withContext(Dispatchers.IO) { pedirPolitica(this@MainViewModel) }
                politica = aviso
                terminos = res
            } catch (e: Exception) {
                errorPolitica = true
                // Both texts are cleared on failure, so a partial pair is never shown as loaded
                // and the next call tries again.
                politica = null
                terminos = null
            }
            cargandoPolitica = false
        }
    }

}
