/*
 * Defines four enum values, HOY, DIA, MES and RANGO, in this declared order.
 */
package com.obberix.app.viewmodel

enum class Pestana { HOY, DIA, MES, RANGO }
