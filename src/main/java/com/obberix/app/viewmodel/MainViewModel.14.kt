package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.model.PagoPlan
import com.obberix.app.model.Recomendado
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application, val config: Configuracion) : AndroidViewModel(app) {

    // --- Mis ventas: exportación del mes ----------------------
    /** Genera el archivo del mes en el formato pedido y deja en reporteMm
     * el resultado o el error para mostrar. */
    fun generarReporteMm(formato: String) {
        val token = config.tokenPunto ?: return
        // Returns while a file is being generated, so a second tap cannot start a parallel
        // request; also waits until pagosMm is loaded.
        if (!esDueno || reporteMm is EstadoExportacion.Generando || pagosMm == null) return
        // Captures the month before launching, so a month change during generation does not alter
        // the file requested.
        val mes = mesMm.toString()
        reporteMm = EstadoExportacion.Generando(formato)
        viewModelScope.launch {
            // The try/catch is the value assigned, so reporteMm always leaves Generando once the
            // call ends, whether it succeeded or failed.
            reporteMm = try {
                withContext(Dispatchers.IO) {
                    generarArchivoMm(mes, formato, token)
                }
            } catch (e: ApiObberix.ErrorApi) {
                // A 401 is also passed to manageError, and the user still sees a failure message
                // here.
                if (e.codigo == 401) manejarError(e)
                val mensaje = when (e.error) {
                    "demasiados_pagos" -> "Son demasiados pagos para un solo archivo. Escríbanos por WhatsApp."
                    "demasiados_intentos" -> "Demasiados archivos seguidos. Espere unos minutos."
                    else -> "No se pudo generar el archivo. Intente de nuevo."
                }
                EstadoExportacion.Fallo(formato, mensaje)
            } catch (e: Exception) {
                EstadoExportacion.Fallo(formato, "No se pudo generar el archivo. Revise el internet e intente de nuevo.")
            }
        }
    }

    fun cerrarReporteMm() {
        // Cannot be dismissed while generating; closing then would let a second request start
        // before the first one finishes.
        if (reporteMm !is EstadoExportacion.Generando) reporteMm = null
    }

    /** Cambia el correo del punto. alTerminar recibe null si quedó guardado
     * o el mensaje de error en español para mostrar. */
    fun cambiarCorreo(correo: String, alTerminar: (String?) -> Unit) {
        val token = config.tokenPunto ?: return
        viewModelScope.launch {
            val problema = try {
                val nuevo = withContext(Dispatchers.IO) { guardarCorreo(token, correo) }
                // Perfil y cuenta toman el correo que devolvió el servidor.
                perfil = perfil?.copy(cliente = perfil!!.cliente.copy(correo = nuevo))
                cuenta = cuenta?.copy(correo = nuevo)
                null
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                if (e.error == "correo_invalido")
                    "Revise el correo. Debe tener @ y terminar en .com, .co u otro."
                else "No se pudo guardar. Intente de nuevo."
            } catch (e: Exception) {
                "No hay conexión con el servidor. Revise el internet."
            }
            // Always called once per request that passes the token check, with null on success;
            // without a token the function returns and it is never called.
            alTerminar(problema)
        }
    }

    // --- Pagos del plan del dueño ----------------------------------------
    var pagosPlan by mutableStateOf<List<PagoPlan>?>(null)
        private set
    var errorPagosPlan by mutableStateOf<String?>(null)
        private set
    var pagosPlanNoDisponible by mutableStateOf(false)
        private set

    fun cargarPagosPlan() {
        val token = config.tokenPunto ?: return
        if (!esDueno) return
        viewModelScope.launch {
            try {
                pagosPlan = withContext(Dispatchers.IO) { cargarPagosPlanRemoto(token) }
                errorPagosPlan = null
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                // A 404 marks the feature as unavailable instead of showing an error, and
                // errorPagosPlan keeps its previous value.
                if (e.codigo == 404) pagosPlanNoDisponible = true
                else if (pagosPlan == null) errorPagosPlan = "No se pudieron cargar sus pagos anteriores."
            } catch (e: Exception) {
                // An earlier list is kept when a reload fails; the error only shows when nothing
                // was ever loaded.
                if (pagosPlan == null) errorPagosPlan = "Sin conexión."
            }
        }
    }

    /** Id del comprobante que se está descargando, o null. */
    var bajandoComprobante by mutableStateOf<Long?>(null)
        private set

    // --- Recomendados ---
    var recomendados by mutableStateOf<List<Recomendado>?>(null)
        private set
    var errorRecomendados by mutableStateOf<String?>(null)
        private set
    var recomendadosNoDisponible by mutableStateOf(false)
        private set

    fun cargarRecomendados() {
        val token = config.tokenPunto ?: return
        if (!esDueno) return
        viewModelScope.launch {
            try {
                recomendados = withContext(Dispatchers.IO) { cargarRecomendadosRemoto(token) }
                errorRecomendados = null
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                // Same rules as cargarPagosPlan: a 404 hides the section, and other failures only
                // show when recomendados is still null.
                if (e.codigo == 404) recomendadosNoDisponible = true
                else if (recomendados == null) errorRecomendados = "No se pudieron cargar sus recomendados."
            } catch (e: Exception) {
                if (recomendados == null) errorRecomendados = "Sin conexión. Revise el internet e intente de nuevo."
            }
        }
    }

    /** Pone una lista de demostración sin red; null marca los recomendados
     * como no disponibles. */
    internal fun demostracionRecomendados(lista: List<Recomendado>?) {
        recomendados = lista
        // A non-null list, even an empty one, makes recomendados available again.
        recomendadosNoDisponible = (lista == null)
    }

    var enviandoEliminar by mutableStateOf(false)
        private set
}
