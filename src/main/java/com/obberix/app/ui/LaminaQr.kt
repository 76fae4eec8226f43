package com.obberix.app.ui

import com.obberix.app.model.QrCobro
import com.obberix.app.model.QrNegocio

/** Lámina: un QR del negocio con su cobro. */
data class LaminaQr(val n: QrNegocio, val q: QrCobro, val varias: Boolean)
