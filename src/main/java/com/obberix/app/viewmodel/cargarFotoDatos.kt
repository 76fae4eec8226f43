package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

/**
 * Descarga la foto del punto en la versión indicada.
 */
internal suspend fun MainViewModel.cargarFotoDatos(token: String, yo: ApiObberix.Yo): ByteArray? {
        // Passing fotoVersion requests that exact version of the point's photo.
        return api.foto(token, yo.puntoId ?: return null, yo.fotoVersion)
    }
