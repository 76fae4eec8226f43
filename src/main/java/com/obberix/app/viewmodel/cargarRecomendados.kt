package com.obberix.app.viewmodel

/** Lista de recomendados. */
suspend fun MainViewModel.cargarRecomendados(token: String) = api.recomendados(token)
