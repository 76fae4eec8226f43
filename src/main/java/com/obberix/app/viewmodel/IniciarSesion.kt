package com.obberix.app.viewmodel

import com.obberix.app.network.ApiObberix

/** Abrir la sesión con el documento y la clave, enviando los datos del dispositivo. */
suspend fun MainViewModel.iniciarSesion(doc: String, clave: String, puntoId: Long?, cerrarSesion: Long?): ApiObberix.Activacion = api.iniciarSesion(doc, clave, puntoId, infoDispositivo(), cerrarSesion)
