package com.obberix.app.ui

import com.obberix.app.model.QrCobro

/** Lámina de cobro: ruta, banco y nombre, con su QR si lo hay. */
data class LaminaCobro(val ruta: String, val banco: String, val nombre: String, val q: QrCobro?, val varias: Boolean = false)
