/*
 * Enumerates six states, three of which combine a base state with SUAVE.
 */
package com.obberix.app.ui

enum class TipoFalta { NORMAL, MAL, OK, SUAVE, OK_SUAVE, MAL_SUAVE }
