package com.obberix.app.viewmodel

import org.json.JSONObject

/** Trabaja `cancelarSolicitudBancoAccion` dentro de `MainViewModel`. */
internal fun MainViewModel.cancelarSolicitudBancoAccion(token: String, id: Long): JSONObject =
    api.accionBanco(token, id, "cancelar")
