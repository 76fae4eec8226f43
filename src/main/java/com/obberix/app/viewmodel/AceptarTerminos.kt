package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

// Acepta la política de datos en el backend, mandando su versión y su hash.
// Los errores llegan al llamador.
internal class AceptarTerminos(
    private val model: MainViewModel,
    private val token: String,
    private val politica: ApiObberix.PoliticaDatos,
) {
    suspend fun ejecutar() {
        // Sends the version and hash exactly as the policy object provides them.
        model.api.aceptarTerminos(token, politica.version, politica.hash)
    }
}
