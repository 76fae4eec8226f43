package com.obberix.app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.model.CuentaResumen
import com.obberix.app.model.EfectoPlan
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val config = Configuracion(application)

    // La foto de la cuenta se guarda en memoria junto con su fotoVersion: al
    // cambiar la versi\u00f3n se vuelve a descargar; -1 indica que no hay foto.
    private var versionFotoCuenta = 0

    internal suspend fun cargarFotoCuenta(token: String, resumen: CuentaResumen) {
        // Clearing the photo and setting the version to -1 makes a later resumen with tieneFoto
        // true download again, whatever its fotoVersion.
        if (!resumen.tieneFoto) { fotoCuenta = null; versionFotoCuenta = -1; return }
        // Skipped only when the same fotoVersion is already held with bytes in memory; a cached
        // version without bytes, such as after a failed download, triggers another request.
        if (resumen.fotoVersion == versionFotoCuenta && fotoCuenta != null) return
        try {
            val bytes = withContext(Dispatchers.IO) { api.fotoCuenta(token, resumen.fotoVersion) }
            // The token is compared again after the IO call, so a photo that arrives after the
            // point token has changed is dropped instead of being shown for the new session.
            if (bytes != null && token == config.tokenPunto) {
                fotoCuenta = bytes
                versionFotoCuenta = resumen.fotoVersion
            }
        } catch (_: Exception) {
            // si la descarga falla se sigue sin foto
        }
    }

    /** Tras cambiar la cuenta, refresca lo que le concierne. */
    fun cuentaCambio() {
        cargarYo()
        // The profile is reloaded only if one was loaded before.
        if (perfil != null) cargarPerfil() // recarga negocios y sus fotos
    }

    /** Recarga el servicio. */
    fun cargarServicio() {
        val token = config.tokenPunto ?: return
        viewModelScope.launch { cargarServicioTarea(token, this@MainViewModel) }
    }

    fun cargarPerfil() {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        cargandoPerfil = true
        errorPerfil = null
        viewModelScope.launch {
            try {
                val nuevo =
                    withContext(Dispatchers.IO) { cargarPerfilRemoto(token) }
                perfil = nuevo
                // Se sincroniza la cuenta local con los datos del cliente del
                // perfil y despu\u00e9s se recarga su foto.
                val baseCuenta = cuenta ?: CuentaResumen(
                    idCliente = nuevo.cliente.idCliente,
                    nombre = nuevo.cliente.nombre,
                    tieneFoto = false,
                    fotoVersion = 0
                )
                // copy keeps any fields of the existing cuenta that the profile does not carry,
                // while replacing the ones listed.
                val resumenNuevo = baseCuenta.copy(
                    idCliente = nuevo.cliente.idCliente,
                    nombre = nuevo.cliente.nombre,
                    tieneFoto = nuevo.cliente.tieneFoto,
                    fotoVersion = nuevo.cliente.fotoVersion,
                    telefono = nuevo.cliente.telefono,
                    correo = nuevo.cliente.correo
                )
                cuenta = resumenNuevo
                // Runs after cuenta is assigned, so the photo check compares against the
                // fotoVersion just received from the profile.
                cuenta?.let { cargarFotoCuenta(token, it) }
                nuevo.negocios.forEach { n ->
                    cargarFotoNegocio(token, n.id, n.tieneFoto, n.fotoVersion)
                }
            } catch (e: Exception) {
                errorPerfil = "No se pudieron cargar los datos. Revise el internet y toque Reintentar."
                manejarError(e, true)
            }
            // Reached on both success and failure, because the catch does not return.
            cargandoPerfil = false
        }
    }

    fun cargarPlan() {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        errorPlan = null
        viewModelScope.launch {
            try {
                miPlan = withContext(Dispatchers.IO) { cargarPlanRemoto(token) }
            } catch (e: Exception) {
                errorPlan = "No se pudo cargar su plan. Revise el internet y toque Reintentar."
                manejarError(e, true)
            }
        }
    }

    /** Consulta el efecto de cambiar al plan indicado. */
    fun verEfectoPlan(planId: String, alTerminar: (EfectoPlan?) -> Unit) {
        val token = config.tokenPunto ?: return
        // enviandoPlan blocks a second request while one is running; in that case alTerminar is
        // never called.
        if (!config.esDueno || enviandoPlan) return
        enviandoPlan = true
        errorSolicitudPlan = null
        viewModelScope.launch {
            var efecto: EfectoPlan? = null
            try {
                efecto = withContext(Dispatchers.IO) { verEfectoPlanRemoto(token, planId) }
            } catch (e: Exception) {
                // si el plan pedido ya es el actual, se avisa con un mensaje propio
                errorSolicitudPlan = if (e is ApiObberix.ErrorApi && e.error == "mismo_plan")
                    "Ese ya es su plan."
                else
                    "No se pudo revisar el cambio. Revise el internet e intente de nuevo."
                manejarError(e, true)
            }
            // The flag is cleared before the callback, so the callback can start another plan
            // request.
            enviandoPlan = false
            // Receives null when the query failed; errorSolicitudPlan then holds the message.
            alTerminar(efecto)
        }
    }

    /** Env\u00eda la solicitud de cambio al plan indicado. */
    fun cambiarPlan(planId: String, alTerminar: (Boolean) -> Unit = {}) =
        enviarSolicitudPlan(alTerminar) { api.cambiarPlan(it, planId) }

    /** Retira la solicitud de cambio de plan pendiente. */
    fun retirarSolicitudPlan(alTerminar: (Boolean) -> Unit = {}) =
        enviarSolicitudPlan(alTerminar) { api.retirarSolicitudPlan(it) }
}
