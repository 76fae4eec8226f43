/*
 * Immutable form state whose defaults start at step 1, with tiempo set to "hoy".
 */
package com.obberix.app.ui

data class FormVd(
    val nombre: String = "",
    val cel: String = "",
    val cons: Boolean = false,
    val negs: Set<Long> = emptySet(),
    val tiempo: String = "hoy",
    val paso: Int = 1,
    val llaveNueva: Boolean = false,
)
