/*
 * Boolean callback that passes the activo value it receives, unchanged, to
 * MainViewModel.cambiarControlRemoto.
 */
package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

private class CambiarControlRemoto(
    private val viewModel: MainViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(activo: Boolean) {
        viewModel.cambiarControlRemoto(activo)
    }
}
