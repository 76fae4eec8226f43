package com.obberix.app.viewmodel

import com.obberix.app.model.CodigoActivacion
import com.obberix.app.model.Vendedor

// Pide al servidor el código de activación que da acceso al vendedor en los puntos elegidos.
internal suspend fun MainViewModel.darAccesoApi(
    token: String, limpio: String, celular: String,
    duracion: String, puntosElegidos: List<Long>, autorizacionTercero: Boolean
): Pair<CodigoActivacion, Vendedor?> = api.darAcceso(
    token, limpio, celular, duracion, puntosElegidos, autorizacionTercero
)
