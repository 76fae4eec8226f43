package com.obberix.app.viewmodel

/** Carga los servicios del punto junto con su cobro. */
suspend fun MainViewModel.cargarServicioDatos(token: String) = api.servicio(token)
