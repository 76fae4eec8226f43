package com.obberix.app.viewmodel

import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.model.VersionApp

/** Trabaja `buscarActualizacionVersion` dentro de `MainViewModel`. */
internal fun MainViewModel.buscarActualizacionVersion(): VersionApp? = Actualizador.buscar(getApplication(), config)
