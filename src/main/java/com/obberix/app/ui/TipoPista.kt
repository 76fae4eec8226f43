/*
 * Three-state enum: NORMAL, plus the OK and MAL outcomes.
 */
package com.obberix.app.ui

enum class TipoPista { NORMAL, OK, MAL }
