package com.obberix.app.viewmodel

import com.obberix.app.model.PuntoCuenta

// Anuncia el pago en el backend con la ruta por defecto y devuelve la
// lista de cuentas actualizada. Los errores llegan al llamador.
internal class AnunciarPunto(
    private val model: MainViewModel,
    private val token: String,
    private val id: Long,
    private val siSuena: Boolean,
) {
    /**
     * No route argument is passed, so the api's default route applies.
     */
    suspend fun ejecutar(): List<PuntoCuenta> =
        model.api.anunciar(token, id, siSuena)
}
