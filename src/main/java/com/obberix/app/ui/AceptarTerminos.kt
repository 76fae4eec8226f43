/*
 * No-argument callback that calls MainViewModel.aceptarTerminos each time it is invoked.
 */
package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

private class AceptarTerminos(
    private val viewModel: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.aceptarTerminos()
    }
}
