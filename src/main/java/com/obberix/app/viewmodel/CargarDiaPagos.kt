package com.obberix.app.viewmodel

/** Pagos del día indicado, con el filtro opcional. */
internal suspend fun MainViewModel.cargarDiaPagos(token: String, fecha: String, filtro: Long?) =
    api.pagosEntre(token, fecha, fecha, filtro)
