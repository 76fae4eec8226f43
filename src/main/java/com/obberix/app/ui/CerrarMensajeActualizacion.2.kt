package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

/**
 * Adapts viewModel.cerrarMensajeActualizacion to a no-argument callback.
 */
private class CerrarMensajeActualizacion(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cerrarMensajeActualizacion()
    }
}
