package com.obberix.app.service

import android.util.Log
import com.obberix.app.network.ApiObberix
import org.json.JSONObject

/** Envía al servidor la confirmación de los ids y anuncios; un fallo solo se registra. */
internal fun enviarConfirmaciones(
    service: PagoService,
    token: String,
    ids: List<Long>,
    anuncios: List<JSONObject>,
) {
    // Reading the server from config is inside the try, so a failure there is also only logged.
    try {
        ApiObberix(service.config.servidor).confirmar(token, ids, anuncios)
    } catch (e: Exception) {
        // Any exception is swallowed, so the caller carries on as if the confirmation was sent.
        Log.w("PagoService", "Confirmación no enviada", e)
    }
}
