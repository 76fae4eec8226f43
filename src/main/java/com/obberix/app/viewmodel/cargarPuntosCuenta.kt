package com.obberix.app.viewmodel

/** Lista de puntos de la cuenta (+ id si llega). */
suspend fun MainViewModel.cargarPuntosCuenta(token: String) = api.puntosCuenta(token)
