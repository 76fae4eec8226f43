package com.obberix.app.viewmodel

/** Dos llamadas (politica + terminos) devueltas como par. */
suspend fun MainViewModel.pedirPolitica() = api.politica() to api.terminos()
