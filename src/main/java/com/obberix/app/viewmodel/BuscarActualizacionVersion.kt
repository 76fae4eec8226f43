package com.obberix.app.viewmodel

import com.obberix.app.actualizacion.Actualizador
import com.obberix.app.model.VersionApp

/** Pregunta a [Actualizador] por una versión nueva de la app; null si no hay. */
internal fun MainViewModel.buscarActualizacionVersion(): VersionApp? = Actualizador.buscar(getApplication(), config)
