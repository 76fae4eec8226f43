package com.obberix.app.viewmodel

import com.obberix.app.model.Pago
import java.util.Comparator

// Desempata el orden principal por id, de mayor a menor.
internal class IdDescendente(private val principal: Comparator<Pago>) : Comparator<Pago> {
    override fun compare(a: Pago, b: Pago): Int {
        val c = principal.compare(a, b)
        // The id is compared only on a tie, and larger ids come first, giving a total order when
        // ids are distinct.
        return if (c != 0) c else b.id.compareTo(a.id)
    }
}
