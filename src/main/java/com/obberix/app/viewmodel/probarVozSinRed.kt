package com.obberix.app.viewmodel

/** Guarda qué voz se probó sin conexión. */
fun MainViewModel.probarVozSinRed(id: String) {
        // Only the id is stored; nothing here plays the voice or checks the network.
        probarSinRed = id
    }
