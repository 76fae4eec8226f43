package com.obberix.app.logica

/**
 * Lo que el negocio va capturando en el alta (flujo aparte). Pantallas y lógica: read-only.
 * [paso] indica el paso actual y [resumen] si ya se ve la revisión final.
 */
data class AltaNegocio(
    val paso: String = DATOS,
    val resumen: Boolean = false,
    // paso 1
    val nombre: String = "",
    val ciudad: String = "",
    val direccion: String = "",
    val barrio: String = "",
    val tipo: String? = null,
    val tipoOtro: String = "",
    // fachada: bytes de la foto
    val foto: ByteArray? = null,
    // paso 2
    val ubicacion: String = "",
    val notaUbicacion: String = "",
    val notaUbicacionMal: Boolean = false,
    val otra: Boolean = false,           // "otra persona lo atiende"
    val contactoNombre: String = "",
    val contactoTelefono: String = "",
    val autoriza: Boolean = false,
    // listo
    val creado: Long? = null,
) {
    /**
     * The values match step names in the route from AltaNegocioLogica.ruta, so barraAlta can find
     * the step by its index.
     */
    companion object {
        /**
         * First step of a new business: name, city, address and type.
         */
        const val DATOS = "datos"
        /**
         * Second step: who attends the business and their contact details.
         */
        const val CONTACTO = "contacto"
    }
}
