package com.obberix.app.viewmodel

/** Lee el plan de la cuenta. */
suspend fun MainViewModel.cargarPlan(token: String) = api.plan(token)
