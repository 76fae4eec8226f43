package com.obberix.app.viewmodel

import com.obberix.app.model.Vendedor

/** Descarga la lista de vendedores. */
internal suspend fun MainViewModel.cargarVendedoresDatos(token: String): List<Vendedor> {
        // Runs on the caller's dispatcher; errors from api reach the caller.
        return api.vendedores(token)
    }
