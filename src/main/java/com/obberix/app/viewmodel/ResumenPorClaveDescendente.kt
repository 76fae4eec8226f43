/*
 * Sorts Resumen values by clave in descending order by swapping compareValues' arguments.
 */
package com.obberix.app.viewmodel

import com.obberix.app.model.Resumen

internal class ResumenPorClaveDescendente : Comparator<Resumen> {
    override fun compare(o1: Resumen, o2: Resumen) = compareValues(o2.clave, o1.clave)
}
