package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obberix.app.model.PlanOferta
import com.obberix.app.viewmodel.MainViewModel

// Plan screen entry point: wires back handling, the plan load, the content box and the
// plan-change dialog. These members are declared elsewhere in this file:
//
// @Composable fun BoxWithConstraintsScope.ContenidoPlan(onVolver: () -> Unit, plan: MiPlan?, model: MainViewModel, ofertaElegida: MutableState<PlanOferta?>)
// @Composable fun DialogoCambioPlan(model: MainViewModel, oferta: PlanOferta, onCerrar: () -> Unit)
@Composable
fun PantallaPlan(
    viewModel: MainViewModel,
    onCerrar: () -> Unit,
) {
    // System back closes the screen through the same callback as the screen's own close action.
    BackHandler(onBack = onCerrar)
    // Keyed on Unit, so the plan load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.cargarPlan() }
    val plan = viewModel.miPlan
    // The selected offer is held in remembered state so it survives recomposition and can be
    // passed down for the content to set.
    val seleccion = remember { mutableStateOf<PlanOferta?>(null) }
    BoxWithConstraints(Modifier.fillMaxSize().background(fondoApp)) {
        ContenidoPlan(onCerrar, plan, viewModel, seleccion)
    }
    // The dialog shows only while a plan offer is selected; a null selection removes it, and
    // onCerrar clears the selection.
    seleccion.value?.let {
        DialogoCambioPlan(
            model = viewModel,
            oferta = it,
            onCerrar = { seleccion.value = null },
        )
    }
}
