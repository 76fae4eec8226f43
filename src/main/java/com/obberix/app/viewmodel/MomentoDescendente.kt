package com.obberix.app.viewmodel

import com.obberix.app.model.Pago
import java.util.Comparator

// Ordena los pagos del más reciente al más antiguo.
internal class MomentoDescendente : Comparator<Pago> {
    /**
     * Arguments are swapped, so later momento values sort first.
     */
    override fun compare(a: Pago, b: Pago): Int = b.momento.compareTo(a.momento)
}
