package com.obberix.app.viewmodel

import com.obberix.app.model.DireccionUbicacion

// Conversión de coordenadas a dirección en el servidor.
internal suspend fun MainViewModel.ubicacionApi(
    token: String,
    lat: Double,
    lon: Double
): DireccionUbicacion = api.ubicacion(token, lat, lon)
