package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

/** Pide al servidor los celulares de la cuenta. */
internal fun MainViewModel.cargarCelularesApi(token: String): ApiObberix.Celulares =
    api.celulares(token)
