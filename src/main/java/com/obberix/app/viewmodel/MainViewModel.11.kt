package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.Busqueda
import com.obberix.app.logica.Rango
import com.obberix.app.logica.Turnos
import com.obberix.app.model.Pago
import com.obberix.app.network.ApiObberix
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /** Zona con la que se calcula la fecha de hoy. */
        val ZONA: ZoneId = ZoneId.systemDefault()

        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    private val config = Configuracion(application)

    // --- Pestaña Día ---

    /** Mover la fecha del Día: -1 = ayer, +1 = siguiente (con tope en hoy). */
    fun moverDia(dias: Long) {
        val nueva = dia.plusDays(dias)
        // Moving forward past today is ignored, so the Day tab never shows a future date.
        if (nueva.isAfter(hoy())) return
        dia = nueva
        // The old day's payments are cleared before loading so they are not shown under the new
        // date.
        pagosDia = emptyList()
        cargarDia()
    }

    /** Ir a un día concreto y verlo. */
    fun abrirDia(fecha: String) {
        // The text must be in ISO form (year-month-day); other formats throw.
        dia = LocalDate.parse(fecha)
        pagosDia = emptyList()
        pestana = Pestana.DIA
        // The search is cleared so the opened day shows all its payments.
        busqueda = ""
        cargarDia()
    }

    // --- Pestaña Mes ---

    /** Mover el mes del calendario (con tope en el mes actual). Recarga el mes. */
    fun moverMes(meses: Long) {
        val nuevo = mes.plusMonths(meses)
        // The calendar never moves past the current month.
        if (nuevo.isAfter(YearMonth.now(ZONA))) return
        mes = nuevo
        cargarMes()
    }

    // --- Filtro ---

    fun buscar(texto: String) {
        busqueda = texto
    }

    /** Deja solo los pagos que coinciden con [busqueda]. */
    fun filtrar(lista: List<Pago>): List<Pago> = Busqueda.filtrar(lista, busqueda)

    // --- Pestaña Rango ---
    private var corteRango: String? = null
    private val turnosRango = Turnos()

    fun aplicarRango(desde: LocalDate?, hasta: LocalDate?): String? {
        Rango.problema(desde, hasta, hoy())?.let { return it }
        // Rango.problema returned null, so both dates are taken as present here; on any problem
        // its message goes back to the caller and nothing changes.
        rango = Rango(desde!!, hasta!!)
        pestana = Pestana.RANGO
        cargarRango()
        return null
    }

    fun restablecerRango() {
        busqueda = ""
        filtroPunto = null
        rango = Rango.hoy(hoy())
        cargarRango()
    }

    fun cargarRango() {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        val turno = turnosRango.nuevo()
        val desde = rango.desde.toString()
        val hasta = rango.hasta.toString()
        val punto = filtroPunto
        // The previous cut is cleared before the request so it is never shown next to a list from
        // a different range.
        corteRango = null
        cargandoRango = true
        errorRango = null
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    ApiObberix.consultarRango(token, desde, hasta, punto)
                }
                // A newer cargarRango call takes a new turn, so an older response that arrives
                // late is dropped instead of overwriting the newer range's payments.
                if (!turnosRango.vigente(turno)) return@launch
                pagosRango = res.pagos
                corteRango = res.corte
                rangoConsultado = true
            } catch (e: Exception) {
                // Errors from outdated requests are ignored too, so a failed old query cannot show
                // an error over a newer successful one.
                if (!turnosRango.vigente(turno)) return@launch
                errorRango = when ((e as? ApiObberix.ErrorApi)?.error) {
                    "rango_invalido" -> "El rango es muy largo. Escoja máximo 94 días."
                    "fechas_invalidas" -> "Las fechas no son válidas."
                    else -> "No se pudo consultar. Revise el internet y toque Reintentar."
                }
                manejarError(e, true)
            }
            // The spinner is cleared only by the current turn; an outdated request must not hide
            // the loading state of the request that replaced it.
            if (turnosRango.vigente(turno)) cargandoRango = false
        }
    }

    /** Lo visible en cada pestaña: la lista menos lo filtrado por la búsqueda. */
    val diaVisibles: List<Pago> by derivedStateOf { Busqueda.filtrar(pagosDia, busqueda) }
    val rangoVisibles: List<Pago> by derivedStateOf { Busqueda.filtrar(pagosRango, busqueda) }

    // --- Reportes ---
    private val carpetaReportes get() = File(getApplication<Application>().cacheDir, "reportes")

    /** Borra los reportes generados antes. */
    private fun borrarReportes() {
        carpetaReportes.listFiles()?.forEach { it.delete() }
    }

    /** Genera el reporte del período de la pestaña que se ve. */
    fun exportar(formato: String) {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        // Only one report at a time; a second tap while generating is ignored.
        if (exportacion is EstadoExportacion.Generando) return
        val origen = pestana
        val (desde, hasta) = when (origen) {
            Pestana.RANGO -> rango.desde.toString() to rango.hasta.toString()
            Pestana.MES -> {
                // Hasta hoy como máximo.
                val inicio = mes.atDay(1).toString()
                // The current month ends at today, e.g. with today on the 14th the report covers
                // the 1st through the 14th.
                val fin = minOf(mes.atEndOfMonth(), hoy()).toString()
                inicio to fin
            }
            else -> dia.toString() to dia.toString()
        }
        // El mes entero ignora la búsqueda.
        val busqueda = if (origen == Pestana.MES) "" else this.busqueda
        val punto = filtroPunto
        exportacion = EstadoExportacion.Generando(formato)
        viewModelScope.launch {
            exportacion = try {
                val lista = withContext(Dispatchers.IO) {
                    ReporteExcel.generar(
                        context = getApplication(), carpeta = carpetaReportes,
                        pestana = origen, token = token, desde = desde, hasta = hasta,
                        puntoId = punto, formatoReporte = formato,
                        nombreNegocio = config.nombreNegocio, busqueda = busqueda
                    )
                }
                // A notice from the report may mean the server data changed, so the visible tabs
                // are reloaded.
                if (lista.aviso != null) refrescar()
                lista
            } catch (e: ApiObberix.ErrorApi) {
                // Only a 401 goes to manejarError, so an expired session is handled while other
                // API errors only show their message.
                if (e.codigo == 401) manejarError(e)
                EstadoExportacion.Fallo(formato, when (e.error) {
                    "rango_invalido", "fechas_invalidas" ->
                        "Revise las fechas del período."
                    "demasiados_pagos" ->
                        "Son demasiados pagos para un solo archivo. Escoja un período más corto."
                    "demasiados_intentos" ->
                        "Demasiados reportes seguidos. Espere unos minutos."
                    else -> "No se pudo generar el reporte (${e.codigo}). Intente de nuevo."
                })
            } catch (e: Exception) {
                EstadoExportacion.Fallo(formato, "No se pudo generar el reporte. Revise el internet e intente de nuevo.")
            }
        }
    }

    fun cerrarExportacion() {
        // The state cannot be closed while generating, otherwise the result would later appear
        // after the user dismissed it.
        if (exportacion !is EstadoExportacion.Generando) exportacion = null
    }

    /** Recarga lo que esté visible. */
    fun refrescar() {
        if (!config.esPunto) return
        cargarHoy()
        cargarMesInicio()
        // Today and the month start always reload; the other sections reload only when they are in
        // use and the user is the owner.
        if (fechaPg != FechaPg.HOY && esDueno) cargarPg()
        if (pagosMm != null && esDueno) cargarMm()
        when (pestana) {
            // Nothing more to load here; the Today list was already reloaded above.
            Pestana.HOY -> {} // ya se recargó arriba con cargarHoy
            Pestana.DIA -> cargarDia()
            Pestana.MES -> cargarMes()
            Pestana.RANGO -> cargarRango()
        }
    }

    private fun cargarHoy() {
        val token = config.tokenPunto ?: return
        val hoyStr = hoy().toString()
        cargandoHoy = true
        viewModelScope.launch {
            try {
                pagosHoy = withContext(Dispatchers.IO) {
                    ApiObberix.consultarHoy(token, hoyStr)
                }
                // A successful load clears the general error and the suspended state.
                error = null
                suspendido = false
            } catch (e: Exception) {
                manejarError(e)
            }
            cargandoHoy = false
        }
    }

}
