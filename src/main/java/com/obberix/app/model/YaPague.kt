/*
 * Pairs an amount valor with an optional graciaHasta string.
 */
package com.obberix.app.model

data class YaPague(
    val valor: Long,
    val graciaHasta: String?
)
