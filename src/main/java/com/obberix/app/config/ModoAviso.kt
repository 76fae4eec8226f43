package com.obberix.app.config

/** Cómo se avisa un pago: con voz, solo con el sonido o en silencio. [clave] es lo que se guarda. */
enum class ModoAviso(val clave: String) {
    VOZ("voz"),
    MONEDAS("monedas"),
    SILENCIO("silencio"),
}
