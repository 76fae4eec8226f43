/*
 * Flow collector that passes each emitted Int to the view model's verQr, in emission order.
 */
package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

import kotlinx.coroutines.flow.FlowCollector

/** Muestra el QR pedido */
class PantallaQrCollector(private val viewModel: MainViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.verQr(value)
    }
}
