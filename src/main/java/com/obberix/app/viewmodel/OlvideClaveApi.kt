package com.obberix.app.viewmodel

/** Pide al servidor recuperar la clave con el documento y el celular. */
fun MainViewModel.olvideClaveApi(doc: String, cel: String) {
    // No token is sent, so this works before login; any API exception reaches the caller.
    api.olvideClave(doc, cel)
}
