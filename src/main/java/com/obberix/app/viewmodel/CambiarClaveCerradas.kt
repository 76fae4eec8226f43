package com.obberix.app.viewmodel

/** Trabaja `cambiarClaveCerradas` dentro de `MainViewModel`. */
internal fun MainViewModel.cambiarClaveCerradas(token: String, actual: String, nueva: String): Int =
    api.cambiarClave(token, actual, nueva)
