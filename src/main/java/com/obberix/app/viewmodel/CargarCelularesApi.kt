package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

/** Trabaja `cargarCelularesApi` dentro de `MainViewModel`. */
internal fun MainViewModel.cargarCelularesApi(token: String): ApiObberix.Celulares =
    api.celulares(token)
