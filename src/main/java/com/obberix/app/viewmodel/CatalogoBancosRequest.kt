package com.obberix.app.viewmodel

import com.obberix.app.model.CatalogoBancos

// Baja el catálogo de bancos.
class CatalogoBancosRequest(private val viewModel: MainViewModel) {
    /**
     * Failures propagate; nothing is cached here.
     */
    suspend operator fun invoke(): CatalogoBancos = viewModel.api.catalogoBancos()
}
