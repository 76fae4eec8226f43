package com.obberix.app.ui

import androidx.compose.runtime.MutableState
import com.obberix.app.viewmodel.MainViewModel

/**
 * Same behaviour as ElegirMenu; both route through appObberixElegir, so selection logic stays
 * in one place.
 */
private class ElegirMenuAlterno(
    private val viewModel: MainViewModel,
    private val elegido: MutableState<Menu?>,
    private val perfilAbierto: MutableState<Boolean>,
    private val planAbierto: MutableState<Boolean>,
    private val sub: MutableState<String?>,
    private val negocioVolver: MutableState<Long>,
) : Function1<Menu, Unit> {
    /**
     * Keep this argument order in step with ElegirMenu and the appObberixElegir signature.
     */
    override fun invoke(menu: Menu) {
        appObberixElegir(viewModel, elegido, perfilAbierto, planAbierto, sub, negocioVolver, menu)
    }
}
