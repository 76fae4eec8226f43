package com.obberix.app.viewmodel

/** Trabaja `cambiarCorreoQuedo` dentro de `MainViewModel`. */
internal fun MainViewModel.cambiarCorreoQuedo(token: String, correo: String): String? =
    api.cambiarCorreo(token, correo.trim())
