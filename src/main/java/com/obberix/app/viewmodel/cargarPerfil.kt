package com.obberix.app.viewmodel

/** Perfil de la cuenta. */
suspend fun MainViewModel.cargarPerfil(token: String) = api.perfil(token)
