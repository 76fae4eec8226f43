package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

/** Consulta los datos del usuario actual. */
internal suspend fun MainViewModel.cargarYoDatos(token: String): ApiObberix.Yo {
        // Runs on the caller's dispatcher; errors from api reach the caller.
        return api.yo(token)
    }
