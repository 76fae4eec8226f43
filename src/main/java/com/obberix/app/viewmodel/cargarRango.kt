package com.obberix.app.viewmodel

/** Pagos de un rango, con filtro opcional. */
suspend fun MainViewModel.cargarRango(
    token: String, desde: String, hasta: String, filtro: Long?,
) = api.pagosEntre(token, desde, hasta, filtro)
