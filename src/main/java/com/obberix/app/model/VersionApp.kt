package com.obberix.app.model

/** Versión publicada de la app, con su manifiesto firmado. */
data class VersionApp(
    val versionCode: Int,
    val versionName: String,
    val notas: String,
    val url: String,
    val manifiestoDatos: String = "",
    val manifiestoFirma: String = "",
    val fase: String = "general"
)
