/*
 * Plain holder of five payment detail strings, all non-null.
 */
package com.obberix.app.model

data class DatosPago(val llave: String, val tipo: String, val nombre: String, val titular: String, val whatsapp: String)
