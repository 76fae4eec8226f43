package com.obberix.app.viewmodel

import com.obberix.app.model.BandejaMensajes

/** Buzón: bandeja de mensajes. */
internal suspend fun MainViewModel.mensajesBandeja(token: String): BandejaMensajes = api.mensajes(token)
