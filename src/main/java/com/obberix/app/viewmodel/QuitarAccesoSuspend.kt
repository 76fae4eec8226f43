/*
 * Delegates directly to api.quitarAcceso with the token and vendedor, adding no handling.
 */
package com.obberix.app.viewmodel

import com.obberix.app.model.Vendedor

internal suspend fun MainViewModel.quitarAccesoSuspend(token: String, v: Vendedor) {
    api.quitarAcceso(token, v)
}
