/*
 * Reads optional JSON text fields and names a contact medium in Spanish.
 */
package com.obberix.app.model

import org.json.JSONObject

/**
 * Absent, JSON-null or blank values give null.
 */
internal fun JSONObject.textoOpcional(k: String): String? =
    if (!isNull(k) && has(k)) optString(k).takeIf { it.isNotBlank() } else null

// ───── Helpers ─────

fun medioTexto(medio: String) = if (medio == "sms") "por SMS" else "por correo"
