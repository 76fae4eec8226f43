package com.obberix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obberix.app.config.ModoAviso
import com.obberix.app.viewmodel.DescargaVoz
import com.obberix.app.viewmodel.MainViewModel

private val VerdeAv = Color(0xFF15803D)
private val AzulAv = Color(0xFF1F71B8)
private val AmbarAv = Color(0xFFB45309)
private val RojoAv = Color(0xFFB91C1C)

/** Cambia el modo de aviso elegido. */
internal fun elegirModoAviso(model: MainViewModel, aviso: ModoAviso) {
    model.cambiarModoAviso(aviso)
}

private fun estadoVozAv(viewModel: MainViewModel): EstadoVozAv {
    val id = viewModel.vozAvisos
    // Solo cuenta la descarga si es de la voz elegida
    val d = viewModel.descargaVoz?.takeIf { it.id == id }
    // Download phases are checked first, so an active download wins over the ready check. Any
    // voice other than "telefono" that is neither downloading nor ready is shown as failed, with
    // fallo set.
    return when {
        d?.fase == DescargaVoz.Fase.BAJANDO ->
            EstadoVozAv("Bajando ${d.pct} % · mientras tanto suena la voz del teléfono", AzulAv, pct = d.pct)
        d?.fase == DescargaVoz.Fase.ESPERA_WIFI ->
            EstadoVozAv("Espera wifi · suena la voz del teléfono", AmbarAv)
        id == "telefono" ->
            EstadoVozAv("La que trae su celular", VerdeAv)
        viewModel.vozLista(id) ->
            EstadoVozAv("Bajada · funciona sin internet", VerdeAv)
        else ->
            EstadoVozAv("No se pudo bajar · suena la voz del teléfono", RojoAv, error = true)
    }
}

/**
 * Ids other than "telefono" resolve through the catalog. The raw id is shown when the catalog is
 * null or lacks that voice.
 */
internal fun nombreVozAv(viewModel: MainViewModel, id: String): String =
    if (id == "telefono") "Voz del teléfono"
    else viewModel.catalogoVoces?.voz(id)?.nombreConGenero ?: id

@Composable
internal fun TarjetaVozAv(viewModel: MainViewModel, onCambiar: () -> Unit, onReintentar: (String) -> Unit) {
    val av = estadoVozAv(viewModel)
    TarjetaAj(padding = 14.dp) {
        ContenidoTarjetaVozAv(av, onReintentar, viewModel, onCambiar, this)
    }
}
