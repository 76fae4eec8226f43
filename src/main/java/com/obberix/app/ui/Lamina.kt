/*
 * Plain value holder pairing an image id, a text and nested float lists.
 */
package com.obberix.app.ui

data class Lamina(val imagen: Int, val texto: String, val marcos: List<List<Float>>)
