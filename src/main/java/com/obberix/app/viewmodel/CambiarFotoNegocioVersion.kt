/*
 * Sends a JPEG photo for the business with this id, returning api's Int.
 */
package com.obberix.app.viewmodel

internal fun MainViewModel.cambiarFotoNegocioVersion(token: String, id: Long, jpeg: ByteArray): Int =
    api.cambiarFotoNegocio(token, id, jpeg)
