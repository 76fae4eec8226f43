package com.obberix.app.ui

/** Campos de documento, clave y llave del formulario. */
class Formulario {
    /**
     * These are mutable fields on a plain class, so instances compare by identity.
     */
    var doc: String = ""
    var clave: String = ""
    var llave: String = ""
}
