package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

/**
 * Cierra el mensaje de actualización del MainViewModel.
 */
private class CerrarMensajeActualizacion(
    private val viewModel: MainViewModel
) : () -> Unit {
    /**
     * Forwards the call, so it can be passed where a () -> Unit is expected.
     */
    override fun invoke() = viewModel.cerrarMensajeActualizacion()
}
