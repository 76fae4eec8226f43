package com.obberix.app.viewmodel

/** Cambia el correo de la cuenta; devuelve el correo guardado, o null si quedó sin correo. */
internal fun MainViewModel.cambiarCorreoQuedo(token: String, correo: String): String? =
    api.cambiarCorreo(token, correo.trim())
