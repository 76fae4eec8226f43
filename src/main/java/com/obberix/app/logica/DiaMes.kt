package com.obberix.app.logica

/** Un día del mes con cobros. */
data class DiaMes(val d: Int, val total: Long, val n: Int)
