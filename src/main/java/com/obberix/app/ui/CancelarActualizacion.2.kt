package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

/**
 * Adapts viewModel.cancelarActualizacion to a no-argument callback.
 */
private class CancelarActualizacion(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cancelarActualizacion()
    }
}
