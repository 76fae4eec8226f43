package com.obberix.app.ui

import androidx.compose.runtime.MutableState
import com.obberix.app.viewmodel.MainViewModel

// Small callback lambdas of the payment-notice screen that forward a value to a handler or
// update a state holder.

private fun setAvisosStateA(state: MutableState<String>, s: String) {
    // Assigning value notifies Compose, so composables that read this state recompose showing s.
    state.value = s
}

private fun setAvisosStateB(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setAvisosStateC(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun invokeFilaVozCallback(
    function: (String) -> Unit,
    s: String,
) {
    function(s)
}

internal fun probeVozFromFila(
    model: MainViewModel,
    s: String,
) {
    // Passes s to the view model unchanged, without any check here for empty or blank text.
    model.probarVoz(s)
}

internal fun invokeFilaVozCallbackSecond(
    function: (String) -> Unit,
    s: String,
) {
    function(s)
}
