/*
 * No-argument callback that calls MainViewModel.cerrarVentanaVendedor each time it is invoked,
 * with no checks.
 */
package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

private class CerrarVentanaVendedor(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cerrarVentanaVendedor()
    }
}
