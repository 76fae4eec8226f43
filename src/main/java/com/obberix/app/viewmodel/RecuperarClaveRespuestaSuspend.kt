/*
 * Runs api.recuperarClave on the IO dispatcher, trimming and upper-casing the code first and
 * attaching infoDispositivo().
 */
package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.recuperarClaveRespuestaSuspend(
    doc: String, codigo: String, nueva: String
): ApiObberix.Activacion = withContext(Dispatchers.IO) {
    api.recuperarClave(doc, codigo.trim().uppercase(), nueva, infoDispositivo())
}
