package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.logica.Rango
import com.obberix.app.logica.Turnos
import com.obberix.app.model.Pago
import com.obberix.app.model.ResumenMes
import com.obberix.app.network.ApiObberix
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /** Zona horaria con la que se calculan hoy y el mes actual. */
        val ZONA: ZoneId = ZoneId.of("America/Managua")
        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    private val config = Configuracion(application.applicationContext)

    /** Corte de la última carga por rango; se manda al generar el reporte. */
    private var cortePg: String? = null
    private val turnosPg = Turnos()

    /**
     * Carga los pagos del rango elegido. Con fecha HOY no hace nada; si el rango
     * no es válido muestra el problema sin ir a la red.
     */
    fun cargarPg() {
        val tk = config.tokenPunto ?: return
        if (!esDueno || fechaPg == FechaPg.HOY) return
        val (d, h) = periodoPg()
        // The turn is taken before validation, so an invalid range also cancels any load already
        // in flight.
        val turno = turnosPg.nuevo()
        val problema = Rango.problema(d, h, hoy())
        if (problema != null) {
            errorPg = problema
            pagosPg = emptyList()
            cargandoPg = false
            return
        }
        // The old cut is cleared before loading, so a report requested mid-load sends no cut from
        // the previous range.
        cortePg = null
        cargandoPg = true
        errorPg = null
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) { cargarPagosRango(tk, d, h) }
                // Another load may have started during the network wait; only the newest turn may
                // write pagosPg and cortePg, so an older response never overwrites a newer range.
                if (!turnosPg.vigente(turno)) return@launch
                pagosPg = r.pagos
                cortePg = r.corte
            } catch (e: Exception) {
                if (!turnosPg.vigente(turno)) return@launch
                errorPg = when {
                    e is ApiObberix.ErrorApi && e.error == "rango_invalido" ->
                        "El rango es muy largo. Escoja máximo 94 días."
                    e is ApiObberix.ErrorApi -> "No se pudieron traer los pagos. Intente de nuevo."
                    else -> "Sin conexión. No se pudieron traer los pagos."
                }
                manejarError(e, true)
            }
            // A stale turn leaves cargandoPg alone, because the newer load owns the spinner and
            // turns it off itself.
            if (turnosPg.vigente(turno)) cargandoPg = false
        }
    }

    fun buscarPg(texto: String) {
        buscaPg = texto
        // Every filter change returns the list to the first 40 items; verMasPg adds 40 more each
        // time (40, 80, 120...).
        limitePg = 40
    }

    /** Cambia el negocio del filtro; el banco elegido se quita si ya no aplica. */
    fun ponerNegocioPg(id: Long?) {
        negocioPg = id
        val bancos = bancosDePg(id)
        // With fewer than two banks the bank filter serves no purpose, so it is cleared just like
        // a bank that does not belong to the new business.
        if (bancoPg != null && (bancoPg !in bancos || bancos.size < 2)) {
            bancoPg = null
        }
        limitePg = 40
    }

    fun ponerBancoPg(banco: String?) {
        bancoPg = banco
        limitePg = 40
    }

    fun alternarNotaPg() {
        conNotaPg = !conNotaPg
        limitePg = 40
    }

    fun verMasPg() {
        limitePg += 40
    }

    fun quitarFiltrosHojaPg() {
        negocioPg = null
        bancoPg = null
        conNotaPg = false
        limitePg = 40
    }

    /** Vuelve a la búsqueda vacía, sin filtros, en HOY y con el mes actual como período. */
    fun restablecerPg() {
        buscaPg = ""
        quitarFiltrosHojaPg()
        // The list is only emptied and loads cancelled when leaving a range; if it was already HOY
        // there is nothing to cancel.
        if (fechaPg != FechaPg.HOY) {
            fechaPg = FechaPg.HOY
            pagosPg = emptyList()
            errorPg = null
            cargandoPg = false
            // Deja sin efecto cualquier carga en curso.
            turnosPg.nuevo()
        }
        // Example: if today is the 17th, the period becomes the 1st through the 17th of the
        // current month.
        desdePg = hoy().withDayOfMonth(1)
        hastaPg = hoy()
    }

    /** Genera el archivo de los pagos con el período y los filtros actuales. */
    fun generarReportePg(formato: String, notas: Boolean) {
        val tk = config.tokenPunto ?: return
        // Only one report at a time; a second request while Generando is ignored.
        if (!esDueno || reportePg is EstadoExportacion.Generando) return
        val (d, h) = periodoPg()
        val desde = d.toString()
        val hasta = h.toString()
        // With HOY there is no range load, so any leftover cut from an earlier range must not be
        // sent.
        val corte = if (fechaPg == FechaPg.HOY) null else cortePg
        // Filters are copied before launching, so the report uses the values from the moment of
        // the request even if the user changes them while it is generating.
        val negocio = negocioPg
        val banco = bancoPg
        val conNota = conNotaPg
        val q = buscaPg.trim()
        reportePg = EstadoExportacion.Generando(formato)
        viewModelScope.launch {
            reportePg = try {
                withContext(Dispatchers.IO) {
                    exportarPagos(desde, hasta, formato, tk, negocio, q, corte, banco, conNota, notas)
                }
            } catch (e: ApiObberix.ErrorApi) {
                if (e.codigo == 401) manejarError(e)
                EstadoExportacion.Fallo(
                    formato,
                    when (e.error) {
                        "demasiados_pagos" -> "Son demasiados pagos para un solo archivo. Escríbanos por WhatsApp."
                        "demasiados_intentos" -> "Demasiados archivos seguidos. Espere unos minutos."
                        else -> "No se pudo generar el archivo. Intente de nuevo."
                    },
                )
            } catch (e: Exception) {
                EstadoExportacion.Fallo(
                    formato,
                    "No se pudo generar el archivo. Revise el internet e intente de nuevo.",
                )
            }
        }
    }

    fun cerrarReportePg() {
        // A report in progress cannot be dismissed; only a finished or failed one is cleared.
        if (reportePg !is EstadoExportacion.Generando) reportePg = null
    }

    /** El mes que se está viendo; el mes actual es el techo. */
    var mesMm by mutableStateOf(YearMonth.now(ZONA))
        private set

    /** Pagos del mes visto; null mientras no han cargado. */
    var pagosMm by mutableStateOf<List<Pago>?>(null)
        private set

    /** Resumen que llega junto con los pagos del mes visto. */
    var prevMm by mutableStateOf<ResumenMes?>(null)
        private set

    var errorMm by mutableStateOf<String?>(null)
        private set

    /** Día elegido dentro del mes visto. */
    var diaSelMm by mutableStateOf<Int?>(null)
        private set

    /** Estado del archivo del mes visto. */
    var reporteMm by mutableStateOf<EstadoExportacion?>(null)
        private set

    /** Mes más antiguo que se puede ver: 24 meses antes del actual. */
    val primerMesMm: YearMonth get() = YearMonth.now(ZONA).minusMonths(24)

    /**
     * Turnos de Mi Mes, aparte de los de pagos: la respuesta de un mes que ya
     * se dejó no pisa la del mes visto.
     */
    private val turnosMm = Turnos()

    fun abrirMiMes() {
        // Si el mes visto quedó después del actual, vuelve al actual.
        if (mesMm.isAfter(YearMonth.now(ZONA))) mesMm = YearMonth.now(ZONA)
        cargarMm()
    }

    /** Mueve el mes visto. El techo es el actual y el suelo primerMesMm. */
    fun moverMesMm(n: Long) {
        val siguiente = mesMm.plusMonths(n)
        // A move past the limits is ignored entirely, leaving the month and its data untouched.
        if (siguiente.isAfter(YearMonth.now(ZONA)) || siguiente.isBefore(primerMesMm)) return

        mesMm = siguiente
        diaSelMm = null
        // pagosMm is set to null to show that the new month has not loaded yet, not that it has no
        // payments.
        pagosMm = null
        prevMm = null
        reporteMm = null
        cargarMm()
    }

    /** Marca un día del mes visto. */
    fun elegirDiaMm(d: Int) {
        diaSelMm = d
    }

    /**
     * Carga los pagos del mes visto (hasta hoy si es el mes actual) junto con su
     * resumen. Cada carga nueva deja sin efecto la anterior.
     */
    fun cargarMm() {
        val tk = config.tokenPunto ?: return
        if (!esDueno) return
        val desde = mesMm
        // The current month only goes up to today; past months go to their last day, e.g. February
        // 2024 ends on the 29th.
        val hasta = if (desde == YearMonth.now(ZONA)) hoy() else desde.atEndOfMonth()
        val turno = turnosMm.nuevo()
        errorMm = null
        viewModelScope.launch {
            try {
                val (todo, mes) = withContext(Dispatchers.IO) { cargarResumenMes(tk, desde, hasta) }
                // Only the newest turn of Mi Mes writes data, so a month that was left behind does
                // not replace the one on screen.
                if (!turnosMm.vigente(turno)) return@launch
                pagosMm = todo.pagos
                prevMm = mes
            } catch (e: Exception) {
                if (!turnosMm.vigente(turno)) return@launch
                errorMm = if (e is ApiObberix.ErrorApi) {
                    "No se pudo cargar el mes. Intente de nuevo."
                } else {
                    "Sin conexión. Revise el internet e intente de nuevo."
                }
                manejarError(e, true)
            }
        }
    }

}
