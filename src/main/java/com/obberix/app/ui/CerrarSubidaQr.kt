/*
 * Function object that, when invoked, calls the view model's cerrarSubidaQr.
 */
package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel

class CerrarSubidaQr(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cerrarSubidaQr()
    }
}
