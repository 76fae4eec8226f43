package com.obberix.app.viewmodel

/** Cambia la clave en el servidor; devuelve cuántas sesiones se cerraron con el cambio. */
internal fun MainViewModel.cambiarClaveCerradas(token: String, actual: String, nueva: String): Int =
    api.cambiarClave(token, actual, nueva)
