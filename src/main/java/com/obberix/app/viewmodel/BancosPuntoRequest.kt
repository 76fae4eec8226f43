/*
 * Wraps one suspend call to model.api.bancosPunto with the token and banco.puntoId.
 */
package com.obberix.app.viewmodel

import com.obberix.app.logica.AsistenteBanco

internal class BancosPuntoRequest(
    private val model: MainViewModel,
    private val token: String,
    private val banco: AsistenteBanco,
) {
    suspend operator fun invoke() = model.api.bancosPunto(token, banco.puntoId)
}
