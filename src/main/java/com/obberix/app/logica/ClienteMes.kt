package com.obberix.app.logica

/** Lo que pagó un cliente en el mes: [n] pagos por [total]. */
data class ClienteMes(val nombre: String, val n: Int, val total: Long)
