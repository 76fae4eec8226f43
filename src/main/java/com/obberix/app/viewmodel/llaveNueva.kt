package com.obberix.app.viewmodel

import com.obberix.app.model.CodigoActivacion
import com.obberix.app.model.Vendedor

/** Pide al servidor una llave nueva para el vendedor. */
fun MainViewModel.llaveNueva(token: String, v: Vendedor): Pair<CodigoActivacion, Vendedor?> {
    // The returned pair holds the new activation code and the vendor as given back by the server.
    return api.llaveNueva(token, v)
}
