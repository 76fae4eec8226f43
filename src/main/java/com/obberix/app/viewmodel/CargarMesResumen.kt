package com.obberix.app.viewmodel

/** Calendario/Mensual: resumen del mes indicado, con el filtro opcional. */
internal suspend fun MainViewModel.cargarMesResumen(token: String, clave: String, filtro: Long?) =
    api.resumenMes(token, clave, filtro)
