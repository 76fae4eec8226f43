package com.obberix.app.viewmodel

/** Lista de Qr de los negocios. */
suspend fun MainViewModel.cargarQrLista(token: String) = api.qrNegocios(token)
