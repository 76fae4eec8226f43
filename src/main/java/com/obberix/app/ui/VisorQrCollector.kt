package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

/** Muestra en el visor el QR pedido */
class VisorQrCollector(private val viewModel: MainViewModel) : FlowCollector<Int> {
    /**
     * Each emitted value is passed to the view model as the QR to show in the viewer.
     */
    override suspend fun emit(value: Int) {
        viewModel.verQr(value)
    }
}
