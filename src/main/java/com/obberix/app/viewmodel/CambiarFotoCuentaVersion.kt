/*
 * Sends the account photo's JPEG bytes through api, returning its Int.
 */
package com.obberix.app.viewmodel

internal fun MainViewModel.cambiarFotoCuentaVersion(token: String, jpeg: ByteArray): Int =
    api.cambiarFotoCuenta(token, jpeg)
