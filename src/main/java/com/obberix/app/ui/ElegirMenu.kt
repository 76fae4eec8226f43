package com.obberix.app.ui

import androidx.compose.runtime.MutableState
import com.obberix.app.viewmodel.MainViewModel
import com.obberix.app.viewmodel.Pestana

/**
 * Menu selection callback that hands the selection, together with every piece of navigation state,
 * to appObberixElegir.
 */
private class ElegirMenu(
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

/**
 * Elegir una pestaña del menú: cierra el perfil, el plan, la pantalla de adentro y el negocio en
 * foco; Inicio vuelve además a los pagos de hoy.
 */
internal fun appObberixElegir(
    viewModel: MainViewModel,
    elegido: MutableState<Menu?>,
    perfilAbierto: MutableState<Boolean>,
    planAbierto: MutableState<Boolean>,
    sub: MutableState<String?>,
    negocioVolver: MutableState<Long>,
    menu: Menu,
) {
    elegido.value = menu
    perfilAbierto.value = false
    planAbierto.value = false
    sub.value = null
    negocioVolver.value = -1L
    if (menu == Menu.INICIO) viewModel.elegirPestana(Pestana.HOY)
}
