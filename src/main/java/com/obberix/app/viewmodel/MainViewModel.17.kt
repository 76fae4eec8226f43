package com.obberix.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.AltaNegocio
import com.obberix.app.logica.FormularioPunto
import com.obberix.app.model.DatosPunto
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainViewModel(
    app: Application,
    private val config: Configuracion
) : AndroidViewModel(app) {

    private val api get() = ApiObberix(config)

    fun anunciar(id: Long, siSuena: Boolean) {
        val token = config.tokenPunto ?: return
        // The list is updated before the server answers so the switch moves at once; on failure
        // the full list is reloaded to undo the guess.
        puntos = puntos.map { p -> if (p.id == id) p.copy(anunciar = siSuena) else p }
        viewModelScope.launch {
            try {
                ponerPuntos(withContext(Dispatchers.IO) { api.anunciarPunto(token, id, siSuena) })
            } catch (e: Exception) {
                manejarError(e, mensaje = "No se pudo cambiar. Revise el internet."); cargarPuntos()
            }
        }
    }

    // Cambia solo el banco de esa ruta; los demás bancos activos del punto
    // quedan como estaban.
    fun anunciarBanco(id: Long, ruta: String, siSuena: Boolean, alTerminar: (String) -> Unit = {}) {
        val token = config.tokenPunto ?: return
        // Optimistic change limited to the matching route; a point with no banks is left
        // untouched.
        puntos = puntos.map { p ->
            if (p.id != id) p
            else p.copy(bancos = p.bancos?.let { b ->
                b.copy(activos = b.activos.map {
                    if (it.ruta == ruta) it.copy(anunciar = siSuena) else it
                })
            })
        }
        viewModelScope.launch {
            try {
                ponerPuntos(withContext(Dispatchers.IO) { api.anunciarBanco(token, id, ruta, siSuena) })
                alTerminar(if (siSuena) "Ese banco suena aquí" else "Ese banco ya no suena aquí")
            } catch (e: Exception) {
                manejarError(e, true)
                alTerminar("No se pudo cambiar. Revise el internet.")
                cargarPuntos()
            }
        }
    }

    // Quita el banco de esa ruta del punto y vuelve a cargar el QR.
    fun quitarBanco(id: Long, ruta: String, alTerminar: (String) -> Unit) {
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            val texto = try {
                ponerPuntos(withContext(Dispatchers.IO) {
                    api.quitarDeActivos(token, id, ruta)
                })
                // The QR is reloaded only after the removal succeeds.
                cargarQr()
                "Banco quitado"
            } catch (e: Exception) {
                manejarError(e, true)
                "No se pudo quitar el banco."
            }
            alTerminar(texto)
        }
    }

    // Ventana "punto": id == null abre el alta nueva; un número
    // abre la edición de ese negocio. `guardandoPunto` bloquea el cierre
    // mientras el servidor responde.
    fun abrirVentanaPunto(id: Long?) {
        if (id == null) { abrirAlta(); return }
        setErroresPunto(emptyMap())
        setVentanaPunto(id)
        if (cuenta?.telefono == null) cargarYo()
        // The point is loaded if the list does not yet contain it, so the edit window can fill its
        // fields.
        if (puntos.none { it.id == id }) cargarPuntos()
    }

    fun cerrarVentanaPunto() {
        if (guardandoPunto) return
        setVentanaPunto(null)
        setErroresPunto(emptyMap())
    }

    fun limpiarErrorPunto(campo: String) {
        // Editing any field also clears the general message, since it may no longer apply.
        if (campo in erroresPunto || "general" in erroresPunto) {
            setErroresPunto(erroresPunto - campo - "general")
        }
    }

    // Valida el formulario y manda alta o edición al servidor.
    // `alTerminar(true)` avisa a la pantalla que todo quedó bien; si hay
    // errores, se muestran en la ventana sin cerrarla.
    fun guardarPunto(id: Long?, datos: DatosPunto, alTerminar: (Boolean) -> Unit) {
        // Re-entry is blocked while a save is in flight, so a second tap cannot send a duplicate
        // create or edit.
        if (guardandoPunto) return
        val errores = FormularioPunto.revisar(datos)
        if (errores.isNotEmpty()) { setErroresPunto(errores); return }
        // Validation runs before the token check, so field errors still show without a session;
        // with no token the save is silently dropped and alTerminar is never called.
        val token = config.tokenPunto ?: return
        // Captured before the request so the rename check compares against the name shown before
        // this save.
        val actual = puntos.find { it.id == id }
        guardandoPunto = true
        setErroresPunto(emptyMap())
        viewModelScope.launch {
            var ok = false
            // Id del punto recién creado: si no trae nombre de Nequi, se abre
            // el asistente de bancos para ese punto.
            var nuevoId: Long? = null
            try {
                val principal = withContext(Dispatchers.IO) {
                    if (id == null) {
                        val creado = api.crearPunto(
                            token, datos.nombre.trim(), datos.origenNequi.trim(),
                        )
                        // The id is kept outside the IO block so the bank assistant can open even
                        // if the follow-up edit fails.
                        val creadoId = creado.getLong("id")
                        nuevoId = creadoId
                        val cambios = JSONObject()
                        // The street and number of the pickup address are sent together, but only
                        // when a street was given.
                        if (datos.calleRetiro.isNotBlank()) {
                            cambios.put("calle_retiro", datos.calleRetiro.trim())
                            cambios.put("numero_retiro", datos.numeroRetiro.trim())
                        }
                        if (datos.nombreNequi.isNotBlank()) {
                            cambios.put("nombre_nequi", datos.nombreNequi.trim())
                        }
                        // A second request is made only when there is something to add, since
                        // creation takes only name and Nequi origin.
                        if (cambios.length() > 0) api.editarPunto(token, creadoId, cambios)
                        null
                    } else {
                        api.editarPunto(token, id, JSONObject().apply {
                            put("nombre", datos.nombre.trim())
                            put("origen_nequi", datos.origenNequi.trim())
                            put("calle_retiro", datos.calleRetiro.trim())
                            put("numero_retiro", datos.numeroRetiro.trim())
                            if (datos.nombreNequi.isNotBlank()) {
                                put("nombre_nequi", datos.nombreNequi.trim())
                            }
                        })
                        // Si se renombró el punto del teléfono, se devuelve
                        // para actualizar la configuración.
                        val nombre = datos.nombre.trim()
                        // A pair is returned only when this phone's own point was renamed;
                        // otherwise null skips the config update.
                        if (config.puntoId == id && actual?.nombre != nombre) id to nombre else null
                    }
                }

                // The assistant opens only for a new point created without a Nequi name.
                nuevoId?.takeIf { datos.nombreNequi.isBlank() }?.let {
                    abrirAsistenteBanco(it, datos.nombre.trim())
                }
                if (principal != null) {
                    config.puntoId = principal.first
                    config.nombrePunto = principal.second
                    leerRoles()
                    refrescar()
                }
                cargarPuntos()
                cargarYo()
                if (perfil != null) cargarPerfil()
                ok = true
            } catch (e: ApiObberix.ErrorApi) {
                // Server field errors are mapped onto the form; a 401 is also passed to the
                // general error handler.
                setErroresPunto(FormularioPunto.deServidor(e.error, e.codigo, e.cuerpo.optJSONObject("campos")))
                if (e.codigo == 401) manejarError(e)
            } catch (_: Exception) {
                setErroresPunto(mapOf("general" to "No hay conexión con el servidor. No se guardó; intente de nuevo."))
            }
            // The flag is cleared before the window closes, because cerrar-style checks on
            // guardandoPunto would otherwise still block it.
            guardandoPunto = false
            if (ok) { setVentanaPunto(null) }
            alTerminar(ok)
        }
    }

    fun cambiarAlta(negocio: AltaNegocio) { alta = negocio; errorAlta = null }
    fun abrirAlta() {
        errorAlta = null; alta = AltaNegocio()
        if (cuenta?.telefono == null) cargarYo()
    }
}
