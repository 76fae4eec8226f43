package com.obberix.app.viewmodel

import com.obberix.app.model.PagoPlan

/** Mi plan: los pagos del plan. */
internal suspend fun MainViewModel.pagosPlanLista(token: String): List<PagoPlan> = api.pagosPlan(token)
