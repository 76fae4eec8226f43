package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.model.MiPlan
import com.obberix.app.network.ApiObberix
import com.obberix.app.service.PagoService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application, private val config: Configuracion) : AndroidViewModel(application) {

    /** Versión de la foto del punto. */
    internal var versionFotoPunto: Int = 0
    /**
     * Caché de las fotos de negocios; la versión de cada una se guarda en versionesFotos
     * para no volver a descargarla mientras no cambie.
     */
    val fotosNegocios: SnapshotStateMap<Long, ByteArray> = mutableStateMapOf()
    private val versionesFotos = mutableMapOf<Long, Int>()
    /** Versión de la foto de la cuenta. */
    internal var versionFotoCuenta: Int = 0

    /** Manda una solicitud de plan y avisa si quedó despachada. */
    private fun enviarSolicitudPlan(
        alTerminar: (Boolean) -> Unit,
        llamada: (String) -> MiPlan,
    ) {
        val token = config.tokenPunto ?: return
        // The enviandoPlan flag drops a second request while one is in flight; it is reset after
        // the request ends, whether it succeeded or failed.
        if (!config.esDueno || enviandoPlan) return
        enviandoPlan = true
        errorSolicitudPlan = null
        viewModelScope.launch {
            var ok = true
            try {
                val plan = withContext(Dispatchers.IO) { llamada(token) }
                miPlan = plan
            } catch (e: Exception) {
                ok = false
                // Only the "mismo_plan" error gets its own text; any other API or network error
                // falls back to the generic connection message.
                errorSolicitudPlan = if (e is ApiObberix.ErrorApi && e.error == "mismo_plan") {
                    "Ese ya es su plan."
                } else {
                    "No se pudo enviar. Revise el internet e intente de nuevo."
                }
                // Runs silently so the list-level connection notice is not shown; a suspended
                // service or a 401 for a point still takes effect.
                manejarError(e, silencioso = true)
            }
            enviandoPlan = false
            alTerminar(ok)
        }
    }

    /**
     * Descarga la foto de un negocio a la caché si falta o cambió su versión; si el negocio
     * no tiene foto, la quita de la caché.
     */
    internal fun cargarFotoNegocio(token: String, id: Long, tieneFoto: Boolean, version: Int) {
        if (!tieneFoto) {
            fotosNegocios.remove(id)
            versionesFotos.remove(id)
            return
        }
        // Skips the download only when the cached version matches and the bytes are still in the
        // map; if either is missing, the photo is fetched again.
        if (versionesFotos[id] == version && id in fotosNegocios) return
        viewModelScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { descargarFotoNegocio(token, id, version) }
                // A null download leaves the cache and version untouched, so the next call with
                // the same version tries again.
                if (bytes != null) {
                    fotosNegocios[id] = bytes
                    versionesFotos[id] = version
                }
            } catch (_: Exception) {
                // Los errores se ignoran en silencio.
            }
        }
    }

    /** Sube la foto nueva de un negocio y avisa con el mensaje de error, o null si salió bien. */
    fun cambiarFotoNegocio(id: Long, jpeg: ByteArray, alTerminar: (String?) -> Unit) {
        val token = config.tokenPunto ?: return
        // One business upload at a time: the id being uploaded is stored here, and calls made
        // while it is set are ignored without calling alTerminar.
        if (subiendoFotoNegocio != null) return
        subiendoFotoNegocio = id
        viewModelScope.launch {
            val error = try {
                val version = withContext(Dispatchers.IO) { subirFotoNegocio(token, id, jpeg) }
                // The uploaded bytes go straight into the cache under the new version, so
                // cargarFotoNegocio will not download them again.
                fotosNegocios[id] = jpeg
                versionesFotos[id] = version
                // When the business is the current point, its own photo and version are updated
                // too, keeping both views in step.
                if (id == config.puntoId) {
                    fotoPunto = jpeg
                    versionFotoPunto = version
                }
                perfil = perfil?.copy(
                    negocios = perfil!!.negocios.map {
                        if (it.id == id) it.copy(tieneFoto = true, version = version) else it
                    },
                )
                puntos = puntos.map {
                    if (it.id == id) it.copy(tieneFotoPropia = true, versionFoto = version) else it
                }
                null
            } catch (e: ApiObberix.ErrorApi) {
                // On 401 the session handling runs first, but the caller still gets the error text
                // through alTerminar.
                if (e.codigo == 401) manejarError(e) // el token venció: la foto no se cambió
                if (e.error == "foto_invalida") {
                    "Esa imagen no sirve. Pruebe con otra foto."
                } else {
                    "No se pudo cambiar la foto (${e.codigo})."
                }
            } catch (e: Exception) {
                "No hay conexión con el servidor. La foto no se cambió."
            }
            // Cleared only after the try/catch resolves, so a failure also frees the next upload.
            subiendoFotoNegocio = null
            alTerminar(error)
        }
    }

    /** Sube la foto nueva del cliente y avisa con el mensaje de error, o null si salió bien. */
    fun cambiarFotoCuenta(jpeg: ByteArray, alTerminar: (String?) -> Unit) {
        val token = config.tokenPunto ?: return
        // Same single-upload guard as for businesses, using a boolean because there is only one
        // account photo.
        if (subiendoFotoCuenta) return
        subiendoFotoCuenta = true
        viewModelScope.launch {
            val error = try {
                val version = withContext(Dispatchers.IO) { subirFotoCuenta(token, jpeg) }
                fotoCuenta = jpeg
                versionFotoCuenta = version
                cuenta = cuenta?.copy(tieneFoto = true, versionFoto = version)
                perfil = perfil?.let {
                    it.copy(cliente = it.cliente.copy(tieneFoto = true, versionFoto = version))
                }
                null
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e) // el token venció: la foto no se cambió
                when (e.error) {
                    "foto_invalida" -> "Esa imagen no sirve. Pruebe con otra foto."
                    "demasiados_intentos" -> "Ya cambió la foto muchas veces. Espere un rato."
                    else -> "No se pudo cambiar la foto (${e.codigo})."
                }
            } catch (e: Exception) {
                "No hay conexión con el servidor. La foto no se cambió."
            }
            subiendoFotoCuenta = false
            alTerminar(error)
        }
    }

    /**
     * Maneja un error de la API o de la red: marca el servicio suspendido, cierra la sesión
     * del punto ante un 401, o muestra el aviso de conexión si no es silencioso.
     */
    private fun manejarError(
        e: Exception,
        silencioso: Boolean = false,
        mensajeRed: String = "Sin conexión: la lista puede estar incompleta.",
    ) {
        // The order of the checks matters: a suspended-service error wins over a 401, and only a
        // point session is closed on 401.
        if (e is ApiObberix.ErrorApi && e.error == "servicio_suspendido") {
            suspendido = true
        } else if (e is ApiObberix.ErrorApi && e.codigo == 401 && config.esPunto) {
            // "acceso_vencido" picks both the end-of-session message and the flag passed to
            // cerrarSesionLocal.
            cerrarSesionLocal(PagoService.mensajeFin(e.error == "acceso_vencido"), e.error == "acceso_vencido")
        } else if (!silencioso) {
            error = mensajeRed
        }
    }

    /** Toca un filtro: cambia el ámbito y recarga de inmediato lo que se está viendo. */
    fun elegirPunto(id: Long?) {
        filtroPunto = id
        when (pestana) {
            // Reloads the data for the current tab so the new filter applies right away.
            Pestana.MES -> cargarMes()
            Pestana.RANGO -> cargarRango()
            else -> cargarDia()
        }
    }

    fun elegirPestana(p: Pestana) {
        // Sin ser dueño, la única pestaña es la de hoy.
        val destino = if (esDueno) p else Pestana.HOY
        // Al cambiar de pestaña se limpia la búsqueda.
        if (destino != pestana) busqueda = ""
        // Set before refrescar so the reload uses the new tab.
        pestana = destino
        refrescar()
    }

}
