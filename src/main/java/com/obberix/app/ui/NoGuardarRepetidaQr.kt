package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

/** No guarda el QR repetido */
class NoGuardarRepetidaQr(private val viewModel: MainViewModel) : () -> Unit {
    /**
     * Declines saving the repeated QR through the view model.
     */
    override fun invoke() {
        viewModel.noGuardarRepetida()
    }
}
