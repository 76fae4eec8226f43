/*
 * Wraps one suspend call to model.api.accionBanco, sending the fixed action "configurado" for
 * banco.puntoId.
 */
package com.obberix.app.viewmodel

import com.obberix.app.logica.AsistenteBanco

internal class ConfigurarBancoRequest(
    private val model: MainViewModel,
    private val token: String,
    private val banco: AsistenteBanco,
) {
    suspend operator fun invoke() =
        model.api.accionBanco(token, banco.puntoId, "configurado")
}
