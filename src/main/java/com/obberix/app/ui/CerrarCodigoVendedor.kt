/*
 * No-argument callback that calls MainViewModel.cerrarCodigoVendedor each time it is invoked.
 */
package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

private class CerrarCodigoVendedor(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.cerrarCodigoVendedor()
    }
}
