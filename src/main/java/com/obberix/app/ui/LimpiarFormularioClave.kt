/*
 * DisposableEffect result that calls MainViewModel.limpiarFormularioClave when the effect is
 * disposed, as on leaving composition.
 */
package com.obberix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.obberix.app.viewmodel.MainViewModel

class LimpiarFormularioClave(
    private val viewModel: MainViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.limpiarFormularioClave()
    }
}
