package com.obberix.app.viewmodel

import android.app.Application
import com.obberix.app.logica.VozObberix
import com.obberix.app.speech.MuestraVoz

/** Prepara las muestras de todas las voces; los errores se ignoran. */
fun prepararMuestrasVoces(app: Application, voces: List<VozObberix>) {
    // runCatching drops any failure, so one voice failing to prepare never crashes the caller.
    runCatching { MuestraVoz.prepararTodas(app, voces) }
}
