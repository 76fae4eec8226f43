package com.obberix.app.logica

/** El catálogo de sonidos que hay para elegir. */
object SonidosPago {

    /** El sonido por omisión. */
    const val MONEDAS = "monedas"

    /** El orden en que se ofrecen; el primero es el de reserva de [de]. */
    val TODOS = listOf(
        SonidoDePago(MONEDAS, "Monedas", "El de siempre", entraVozMs = 700L),
        SonidoDePago("caja", "Caja registradora", "«Cha-ching»", entraVozMs = 800L),
        SonidoDePago("caja_antigua", "Caja registradora antigua", "Teclas, campana y cajón", entraVozMs = 1050L),
        SonidoDePago("caja_monedas", "Caja y monedas", "Campanita y monedas", entraVozMs = 850L),
        SonidoDePago("una_moneda", "Una moneda", "Cae y rebota", entraVozMs = 600L),
        SonidoDePago("alcancia", "Alcancía", "La moneda entra", entraVozMs = 550L),
        SonidoDePago("lluvia", "Lluvia de monedas", "Como un premio", entraVozMs = 1000L),
        SonidoDePago("monedero", "Monedero", "Monedas que se sacuden", entraVozMs = 750L),
        SonidoDePago("billetes", "Contadora de billetes", "La máquina que cuenta", entraVozMs = 650L),
        SonidoDePago("datafono", "Datáfono", "«Pago aprobado»", entraVozMs = 450L),
        SonidoDePago("mostrador", "Campana de mostrador", "Un «ding» claro", entraVozMs = 750L),
        SonidoDePago("campanitas", "Dos campanitas", "Dos notas que suben", entraVozMs = 600L),
        SonidoDePago("marimba", "Marimba", "Alegre", entraVozMs = 650L),
    )

    /** Un id nulo o que no está en el catálogo cae en el primero, [MONEDAS]. */
    fun de(id: String?): SonidoDePago = TODOS.firstOrNull { it.id == id } ?: TODOS.first()
}
