package com.obberix.app.viewmodel

import com.obberix.app.model.PuntoCuenta

import org.json.JSONObject

/** Cancela el cambio de Nequi pendiente del punto: vuelve a mandar su nombre de Nequi actual. */
internal fun MainViewModel.cancelarCambioNequiPunto(token: String, p: PuntoCuenta, aprobado: String): PuntoCuenta {
    // The body carries only nombreNequi, resetting the point to the approved name.
    val body = JSONObject().put("nombreNequi", aprobado)
    return api.modificarPunto(token, p.id, body)
}
