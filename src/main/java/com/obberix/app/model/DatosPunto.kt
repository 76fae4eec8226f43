package com.obberix.app.model

import org.json.JSONObject

/**
 * Datos del punto que el usuario registra. Solo el nombre no tiene valor por defecto.
 *
 * @param nombre          nombre visible del punto.
 * @param nombreNequi     nombre del punto en la cuenta Nequi (opcional). Si se deja vacío, el punto se registra
 *                        con "banco aparte".
 * @param direccion       dirección del punto (informativa).
 * @param barrio          barrio del punto (informativo).
 * @param ciudad          ciudad del punto (informativa).
 * @param contactoDelPropietario si la persona de contacto es el mismo propietario. Si es falso, se envían
 *                        [contactoNombre], [contactoTelefono], [contactoCorreo] y [autorizacionTercero].
 * @param contactoNombre/Telefono/Correo: contacto distinto al propietario (si aplica).
 * @param autorizacionTercero confirmación de que el tercero autorizó usar sus datos (si aplica).
 * @param conTipo true si se envían [tipo]/[tipoOtro]. Con false el JSON va sin campos de tipo.
 * @param tipo            categoría del negocio. null = sin elegir.
 * @param tipoOtro        descripción libre cuando [tipo] == "otro".
 * @param nombreVoz       cómo se pronuncia el nombre del punto, si difiere del escrito. null = no se envía.
 */
data class DatosPunto(
    val nombre: String,
    val nombreNequi: String = "",
    val direccion: String = "",
    val barrio: String = "",
    val ciudad: String = "",
    val contactoDelPropietario: Boolean = true,
    val contactoNombre: String = "",
    val contactoTelefono: String = "",
    val contactoCorreo: String = "",
    val autorizacionTercero: Boolean = false,
    val conTipo: Boolean = false,
    val tipo: String? = null,
    val tipoOtro: String? = null,
    val nombreVoz: String? = null,
) {
    /** Cuerpo JSON del punto. Incluye "nombreNequi" solo si hay nombre Nequi; si no, marca
     *  "bancoAparte":true. Lleva dirección/barrio/ciudad y, si la persona es tercero, el contacto+autorización. */
    fun aJson(): JSONObject {
        val o = JSONObject().put("nombre", nombre.trim())
        // A name made only of spaces counts as empty, so the point is marked "bancoAparte". The
        // two keys never appear together.
        if (nombreNequi.isNotBlank()) o.put("nombreNequi", nombreNequi.trim()) else o.put("bancoAparte", true)
        o.put("direccion", direccion.trim())
            .put("barrio", barrio.trim())
            .put("ciudad", ciudad.trim())
            .put("contactoDelPropietario", contactoDelPropietario)
        if (conTipo) { // un tipo null se manda como null explícito
            // "tipoOtro" is kept only when tipo is exactly "otro" (case-sensitive). Otherwise it
            // goes as explicit null, even if text was typed.
            o.put("tipo", tipo ?: JSONObject.NULL)
                .put("tipoOtro", if (tipo == "otro") tipoOtro?.trim() else JSONObject.NULL)
        }
        // A null property leaves the key out. A blank or whitespace-only value sends an explicit
        // null instead, which is a different signal.
        if (nombreVoz != null) o.put("nombreVoz", nombreVoz.trim().ifEmpty { null } ?: JSONObject.NULL)
        // When the owner is the contact, these fields are omitted even if they hold leftover text.
        if (!contactoDelPropietario) {
            // For example, "(300) 123-4567" becomes "3001234567". A value with no digits is sent
            // as an empty string.
            val telefono = contactoTelefono.filter { it.isDigit() } // solo los dígitos, sin formato
            o.put("contactoNombre", contactoNombre.trim())
                .put("contactoTelefono", telefono)
                .put("contactoCorreo", contactoCorreo.trim())
                .put("autorizacionTercero", autorizacionTercero)
        }
        return o
    }
}
