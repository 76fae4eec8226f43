package com.obberix.app.ui

import androidx.compose.runtime.MutableState
import com.obberix.app.viewmodel.MainViewModel

/**
 * Menu selection callback that hands the selection, together with every piece of navigation state,
 * to appObberixElegir.
 */
private class ElegirMenu19(
    private val viewModel: MainViewModel,
    private val elegido: MutableState<Menu?>,
    private val perfilAbierto: MutableState<Boolean>,
    private val planAbierto: MutableState<Boolean>,
    private val sub: MutableState<String?>,
    private val negocioVolver: MutableState<Long>,
) : Function1<Menu, Unit> {
    /**
     * All five state holders go along so one shared routine can update them together.
     */
    override fun invoke(menu: Menu) {
        appObberixElegir(viewModel, elegido, perfilAbierto, planAbierto, sub, negocioVolver, menu)
    }
}
