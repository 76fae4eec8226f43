package com.obberix.app.viewmodel

import java.time.LocalDate

/** Pagos entre dos fechas, sin filtro. */
suspend fun MainViewModel.cargarPgPagos(token: String, d: LocalDate, h: LocalDate) =
    api.pagosEntre(token, d.toString(), h.toString())
