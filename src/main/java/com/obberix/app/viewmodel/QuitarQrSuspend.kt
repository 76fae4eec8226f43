/*
 * Unpacks the SubidaQr's puntoId, banco and ruta into one api.quitarQr call.
 */
package com.obberix.app.viewmodel

internal suspend fun MainViewModel.quitarQrSuspend(token: String, sub: SubidaQr) {
    api.quitarQr(token, sub.puntoId, sub.banco, sub.ruta)
}
