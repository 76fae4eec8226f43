package com.obberix.app.viewmodel

import com.obberix.app.model.BandejaMensajes

/** Marcar como leído un mensaje de una bandeja. */
suspend fun MainViewModel.leerMensajeBandeja(token: String, id: Long): BandejaMensajes = api.leerMensaje(token, id, bandeja ?: BandejaMensajes(emptyList(), 0, null))
