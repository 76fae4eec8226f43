package com.obberix.app.viewmodel

// Elimina un punto del vendedor en el servidor.
internal suspend fun MainViewModel.eliminarPuntoApi(
    token: String,
    id: Long
): Pair<Long, String> = api.eliminarPunto(token, id)
