package com.obberix.app.viewmodel

/** Cómo va la descarga de una voz: su id, la fase y el porcentaje bajado. */
data class DescargaVoz(
    val id: String,
    val fase: Fase,
    val pct: Int,
) {
    /**
     * No phase marks completion, so a finished download is not represented by this type.
     */
    enum class Fase { BAJANDO, ESPERA_WIFI, ERROR }
}
