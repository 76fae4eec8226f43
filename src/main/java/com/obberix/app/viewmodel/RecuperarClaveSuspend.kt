/*
 * Fetches an Activacion, then either saves it through guardarNegocio as a "dueno" session or keeps
 * it in recuperada. Failures set error, plus errorCodigo for ErrorApi. Afterwards guardandoClave
 * is cleared and alTerminar receives the outcome.
 */
package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

internal suspend fun MainViewModel.recuperarClaveSuspend(
    doc: String, codigo: String, nueva: String, abrirAhora: Boolean, alTerminar: (Boolean) -> Unit
) {
    // Declared outside the try so that sesionAbierta can read cuenta and sinPuntos after the
    // handlers.
    var r: ApiObberix.Activacion? = null
    var ok = false
    try {
        r = recuperarClaveRespuestaSuspend(doc, codigo, nueva)
        // Catches save failures separately from request failures, though both map to the same
        // messages.
        try {
            if (abrirAhora) guardarNegocio(
                r.token, rol = "dueno", puntoId = r.puntoId ?: 0L,
                nombre = r.puntoNombre, vence = r.venceEn, credencialDiagnostico = r.credencialDiagnostico
            )
            else recuperada = r
            ok = true
        } catch (e: ApiObberix.ErrorApi) {
            errorCodigo = e.error; error = textoErrorClave(e)
        } catch (e: Exception) {
            error = "No hay conexión con el servidor. Revise el internet."
        }
    } catch (e: ApiObberix.ErrorApi) {
        errorCodigo = e.error; error = textoErrorClave(e)
    } catch (e: Exception) {
        error = "No hay conexión con el servidor. Revise el internet."
    }
    guardandoClave = false
    if (ok && abrirAhora) sesionAbierta(r?.cuenta, r?.sinPuntos == true)
    alTerminar(ok)
}
