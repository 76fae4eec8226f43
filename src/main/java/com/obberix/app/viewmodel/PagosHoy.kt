package com.obberix.app.viewmodel

import com.obberix.app.model.Pago

/** Histórico: pagos de hoy. */
internal suspend fun MainViewModel.pagosHoy(token: String, fecha: String): List<Pago> =
    api.pagosEntre(token, fecha, fecha).pagos
