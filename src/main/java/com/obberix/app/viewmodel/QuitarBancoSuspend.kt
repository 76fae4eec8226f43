/*
 * Delegates to api.quitarBanco and returns its PuntoCuenta list unchanged.
 */
package com.obberix.app.viewmodel

import com.obberix.app.model.PuntoCuenta

internal suspend fun MainViewModel.quitarBancoSuspend(token: String, id: Long, ruta: String): List<PuntoCuenta> =
    api.quitarBanco(token, id, ruta)
