/*
 * Wraps one suspend call to model.api.solicitarNequi with the token and trimmed name.
 */
package com.obberix.app.viewmodel

internal class SolicitarNequiRequest(
    private val model: MainViewModel,
    private val token: String,
    private val nombre: String,
) {
    suspend operator fun invoke() = model.api.solicitarNequi(token, nombre.trim())
}
