package com.obberix.app.viewmodel

import com.obberix.app.model.NotaPago

/** Guardar la nota del pago. */
suspend fun MainViewModel.guardarNotaPago(token: String, pagoId: Long, limpio: String): NotaPago? = api.guardarNota(token, pagoId, limpio)
