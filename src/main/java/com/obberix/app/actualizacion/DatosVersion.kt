package com.obberix.app.actualizacion

/** Los datos de una versión tal como los declara el manifiesto firmado:
 *  paquete, canal, versión, tamaño y huella del APK. */
data class DatosVersion(
    val paquete: String,
    val canal: String,
    val versionCode: Int,
    val versionName: String,
    val minSdk: Int,
    val sha256: String,
    val tamano: Long,
    /** SHA-256 del certificado con el que debe estar firmado el APK. */
    val certificado: String,
    /** Notas de la versión para pantalla. */
    val notas: String,
)
