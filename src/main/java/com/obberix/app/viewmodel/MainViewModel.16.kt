package com.obberix.app.viewmodel

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obberix.app.config.Configuracion
import com.obberix.app.model.Pago
import com.obberix.app.model.PuntoCuenta
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /** Zona horaria con la que se decide qué día es "hoy". */
        val ZONA: ZoneId = ZoneId.of("America/El_Salvador")

        /** Fecha de hoy en [ZONA], sea cual sea el huso del dispositivo. */
        fun hoy(): LocalDate = LocalDate.now(ZONA)
    }

    internal val config: Configuracion = Configuracion(app)

    internal var corteDia: String? = null
    private var cortePg: String? = null
    internal var corteRango: String? = null
    private var destelloJob: Job? = null
    private var avisoJob: Job? = null
    private var limpiarJob: Job? = null
    private val nuevos: SnapshotStateList<Long> = mutableStateListOf()

    fun recibirPago(nuevo: Pago, atrasado: Boolean, anunciarAhora: Boolean) {
        // Simulated payments are shown but never added to the lists or marked as new.
        if (!nuevo.simulado) actualizarListas(nuevo)
        // The lists are updated even when nothing is announced, so late or silent payments still
        // appear.
        if (!anunciarAhora) return
        pago = nuevo
        pagoAtrasado = atrasado
        pagoSequence++
        if (!nuevo.simulado && nuevo.id !in nuevos) nuevos.add(nuevo.id)
        // While this point is being charged, the payment goes only to pagoCobro. The popup, the
        // flash and the 10-second clearing are skipped, and pago stays set.
        cobrandoNegocio?.takeIf { nuevo.puntoId == it }?.let { pagoCobro = nuevo; return }
        // If the popup is already open, the new payment goes first and any earlier copy with the
        // same id is dropped. If it is closed, the list starts over with just this payment.
        avisoLista = if (avisoAbierto) listOf(nuevo) + avisoLista.filterNot { it.id == nuevo.id } else listOf(nuevo)
        avisoAtrasado = atrasado
        avisoAbierto = true
        avisoVuelta++
        avisoJob?.cancel()
        avisoJob = viewModelScope.launch { delay(5_000L); avisoAbierto = false }
        destelloJob?.cancel()
        destelloJob = viewModelScope.launch { mostrarDestello = true; delay(850L); mostrarDestello = false }
        limpiarJob?.cancel()
        limpiarJob = viewModelScope.launch { delay(10_000L); pago = null }
    }

    private fun actualizarListas(nuevo: Pago) {
        // fecha is compared as text with the ISO form of the date, for example "2024-03-05". A
        // payment whose date is in any other format never matches.
        if (nuevo.fecha == hoy().toString()) pagosHoy = agregar(pagosHoy, nuevo)
        // Con un punto filtrado, solo cuentan los pagos de ese punto.
        val enVista = filtroPunto == null || filtroPunto == nuevo.puntoId
        if (nuevo.fecha == dia.toString() && enVista) {
            pagosDia = agregar(pagosDia, nuevo)
            // Clearing the cut marks that the day's data has changed.
            corteDia = null
        }
        // A date that cannot be parsed gives null, so the payment is left out of the range list
        // and the pg list.
        val f = runCatching { LocalDate.parse(nuevo.fecha) }.getOrNull()
        if (f != null && !f.isBefore(rango.desde) && !f.isAfter(rango.hasta) && enVista && rangoConsultado) {
            pagosRango = agregar(pagosRango, nuevo)
            corteRango = null
        }
        // El mes a la vista se vuelve a pedir.
        if (pestana == Pestana.MES && nuevo.fecha.startsWith(mes.toString()) && enVista)
            cargarMes()
        // El resumen del mes en curso también se vuelve a pedir.
        if (nuevo.fecha.startsWith(java.time.YearMonth.now(ZONA).toString())) cargarMesInicio()
        // Se agrega a la vista del mes guardado si aún no está.
        pagosMm?.takeIf { nuevo.fecha.startsWith(mesMm.toString()) }?.let { lista ->
            if (lista.none { it.id == nuevo.id }) pagosMm = listOf(nuevo) + lista
        }
        if (fechaPg != FechaPg.HOY && f != null) {
            val (desde, hasta) = periodoPg()
            if (!f.isBefore(desde) && !f.isAfter(hasta)) {
                pagosPg = agregar(pagosPg, nuevo)
                cortePg = null
            }
        }
    }

    /**
     * Returns a new list with the payment at the front, then removes duplicates by id (the first
     * one kept wins), then sorts by date and id, newest first. The input list is never modified.
     */
    private fun agregar(lista: List<Pago>, pago: Pago): List<Pago> {
        // Si el pago llega sin nota, conserva la que ya tenía en la lista.
        val conNota = if (pago.nota != null) pago
                      else pago.copy(nota = lista.find { it.id == pago.id }?.nota)
        // Sin repetidos por id; gana el recién llegado.
        return (listOf(conNota) + lista).distinctBy { it.id }
            .sortedWith(compareByDescending<Pago> { it.fecha }.thenByDescending { it.id })
    }

    /**
     * Cancelling first stops a pending timer from clearing a payment that arrives later.
     */
    fun limpiarPago() {
        limpiarJob?.cancel()
        pago = null
    }

    fun solicitarNequi(nombre: String, alTerminar: (Boolean) -> Unit) {
        val token = config.tokenPunto ?: return
        if (nombre.isBlank()) { error = "Escriba el nombre del negocio tal cual aparece en Nequi Negocios."; return }
        guardandoNequi = true; error = null
        viewModelScope.launch {
            val ok = try {
                // Points and the owner's own data are only reloaded after the save succeeds.
                withContext(Dispatchers.IO) { this@MainViewModel.ok.cambiarNequi(token, nombre) }
                cargarYo(); cargarPuntos(); true
            } catch (e: Exception) { manejarError(e, mensajeGenerico = "No se pudo guardar. Revise el internet."); false }
            guardandoNequi = false; alTerminar(ok)
        }
    }

    // ───────────── Multi-negocio ─────────────
    fun cargarPuntos() {
        val token = config.tokenPunto ?: return
        if (!config.esDueno) return
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { ok.puntos(token) } }
                .onSuccess { ponerPuntos(it) }
                .onFailure { if (it is Exception) manejarError(it) }
        }
    }

    internal fun ponerPuntos(lista: List<PuntoCuenta>) {
        puntos = lista
        val activos = lista.count { it.anuncia }
        // The point is named only when more than one point is announcing.
        config.nombrarPunto = activos > 1
        // If the filtered point is no longer in the list, the filter is dropped.
        filtroPunto?.let { id -> if (lista.none { it.id == id }) filtroPunto = null }
        // Pide la foto de cada punto.
        config.tokenPunto?.let { t -> lista.forEach { cargarFotoNegocio(t, it.id, it.tieneFoto, it.fotoVersion) } }
    }

}
