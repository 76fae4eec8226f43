package com.obberix.app.config

/**
 * La velocidad de la voz del aviso. [tasa] va al motor del teléfono (1 = normal) y [largo] a la
 * voz propia (duración de los sonidos: mayor = más lenta).
 */
enum class VelocidadVoz(val clave: String, val texto: String, val tasa: Float, val largo: Float) {
    LENTA("lenta", "Lenta", 0.8f, 1.25f),
    NORMAL("normal", "Normal", 1.0f, 1.0f),
    RAPIDA("rapida", "Rápida", 1.25f, 0.8f),
}
