package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

/** Descarga los términos y la política de datos. */
internal suspend fun MainViewModel.cargarTerminosDatos(): ApiObberix.PoliticaDatos {
        // Runs on the caller's dispatcher; errors from api reach the caller.
        return api.terminos()
    }
