package com.obberix.app.viewmodel

import org.json.JSONObject

/** Manda al servidor la acción "cancelar" para la solicitud de banco con ese id. */
internal fun MainViewModel.cancelarSolicitudBancoAccion(token: String, id: Long): JSONObject =
    api.accionBanco(token, id, "cancelar")
