package com.obberix.app.model

/** Total y cantidad de un punto, con su nombre. */
data class TotalPunto(val id: Long, val nombre: String, val total: Long, val cantidad: Int)
