package com.obberix.app.viewmodel

/** Pide al servidor recuperar la clave con el documento y el celular. */
fun MainViewModel.olvideClaveOk(doc: String, cel: String) {
    // No token is sent, so this works before login; any API exception reaches the caller.
    api.olvideClave(doc, cel)
}
