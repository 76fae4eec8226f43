package com.obberix.app.model

/** Resultado de revisar si un nombre está libre. */
data class RevisionNombre(
    val nombre: String,
    val libre: Boolean,
    val sugerencias: List<String>
)
