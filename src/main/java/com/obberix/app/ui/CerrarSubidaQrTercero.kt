package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

/** Cierra la subida de QR */
class CerrarSubidaQrTercero(private val viewModel: MainViewModel) : () -> Unit {
    /**
     * Same action as CerrarSubidaQr, the QR upload is closed.
     */
    override fun invoke() {
        viewModel.cerrarSubidaQr()
    }
}
