package com.obberix.app.viewmodel

import com.obberix.app.model.PuntoCuenta

// Igual que [AnunciarPunto], pero indicando la ruta del anuncio.
internal class AnunciarBanco(
    private val model: MainViewModel,
    private val token: String,
    private val id: Long,
    private val siSuena: Boolean,
    private val ruta: String,
) {
    /**
     * Same call as AnunciarPunto, with ruta added as the fourth argument.
     */
    suspend fun ejecutar(): List<PuntoCuenta> =
        model.api.anunciar(token, id, siSuena, ruta)
}
