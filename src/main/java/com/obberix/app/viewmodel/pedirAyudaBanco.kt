package com.obberix.app.viewmodel

import com.obberix.app.logica.AsistenteBanco
import org.json.JSONObject

/** Envía al servidor la acción "ayuda" para el punto del banco. */
fun MainViewModel.pedirAyudaBanco(token: String, banco: AsistenteBanco): JSONObject {
        // The fixed action "ayuda" is sent for the assistant's point; the server's JSON reply is
        // returned unread.
        return api.accionBanco(token, banco.puntoId, "ayuda")
    }
