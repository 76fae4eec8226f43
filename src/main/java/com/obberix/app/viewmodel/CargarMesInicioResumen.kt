package com.obberix.app.viewmodel

import com.obberix.app.model.ResumenMes
import java.time.YearMonth

/** Mi mes (Inicio): resumen del MES EN CURSO. */
internal suspend fun MainViewModel.cargarMesInicioResumen(token: String): ResumenMes {
    // The month key comes from MainViewModel.ZONA, not the device zone, so near midnight on the
    // 1st the month can differ from local time.
    val clave = YearMonth.now(MainViewModel.ZONA).toString()
    return api.resumenMes(token, clave)
}
