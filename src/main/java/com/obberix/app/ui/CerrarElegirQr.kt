package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

/** Cierra la ventana de elegir QR */
class CerrarElegirQr(private val viewModel: MainViewModel) : () -> Unit {
    /**
     * Delegates to the view model so the callback can be passed as a plain lambda.
     */
    override fun invoke() {
        viewModel.cerrarElegirQr()
    }
}
