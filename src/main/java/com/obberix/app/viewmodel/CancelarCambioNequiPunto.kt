package com.obberix.app.viewmodel

import com.obberix.app.model.PuntoCuenta

import org.json.JSONObject

/** Trabaja `cancelarCambioNequiPunto` dentro de `MainViewModel`. */
internal fun MainViewModel.cancelarCambioNequiPunto(token: String, p: PuntoCuenta, aprobado: String): PuntoCuenta {
    // The body carries only nombreNequi, resetting the point to the approved name.
    val body = JSONObject().put("nombreNequi", aprobado)
    return api.modificarPunto(token, p.id, body)
}
