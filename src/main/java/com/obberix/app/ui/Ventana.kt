package com.obberix.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Ancho y alto de la ventana, expresados como medida de diseño (dp).
 *
 * De aquí salen los cortes con los que la interfaz decide su distribución según el ancho disponible.
 */
data class Ventana(val ancho: Dp, val alto: Dp) {
    /** A partir de esto cabe el menú lateral junto al contenido. */
    val menuAlLado get() = ancho >= 600.dp
    /** A partir de esto, las opciones grandes pasan de una a dos columnas. */
    val dosColumnas get() = ancho >= 700.dp
    /** A partir de esto, lista y detalle conviven lado a lado. */
    val listaYDetalle get() = ancho >= 1000.dp
}
