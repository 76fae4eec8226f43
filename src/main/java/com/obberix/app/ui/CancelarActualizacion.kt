package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

/**
 * Cancela la actualización en curso del MainViewModel.
 */
private class CancelarActualizacion(
    private val viewModel: MainViewModel
) : () -> Unit {
    /**
     * Forwards the call, so it can be passed where a () -> Unit is expected.
     */
    override fun invoke() = viewModel.cancelarActualizacion()
}
