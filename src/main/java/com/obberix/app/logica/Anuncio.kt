/*
 * Declares a three-value enum with no fields or methods.
 */
package com.obberix.app.logica

/**
 * Declaration order sets the ordinals and comparison order: NORMAL, then ATRASADO, then VIEJO.
 */
enum class Anuncio { NORMAL, ATRASADO, VIEJO }
