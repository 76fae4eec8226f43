package com.obberix.app.viewmodel

import com.obberix.app.model.Vendedor

/** Envía al servidor los datos modificados del vendedor (nombre sin espacios al borde). */
fun MainViewModel.modificarVendedorApi(token: String, v: Vendedor, nombre: String, celular: String, duracion: String?, puntosElegidos: List<Long>?) {
    // Only the name is trimmed; celular and duracion go to the server exactly as typed.
    api.modificarVendedor(token, v, nombre.trim(), celular, duracion, puntosElegidos)
}
