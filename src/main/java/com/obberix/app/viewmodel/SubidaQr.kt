package com.obberix.app.viewmodel

import android.graphics.Bitmap

/**
 * La subida del QR de cobro de un banco para un negocio: en qué paso va y lo que se leyó de la
 * imagen. Las pantallas la leen de `MainViewModel.subidaQr`.
 */
data class SubidaQr(
    val puntoId: Long,
    val ruta: String,
    val banco: String,
    /** "inicio", "leyendo", "leido" o "reportado". */
    val estado: String = "inicio",
    /** El aviso para mostrar, o null. */
    val mensaje: String? = null,
    /** El texto del QR leído, tal cual (EMV "000201…"). */
    val texto: String? = null,
    val llave: String? = null,
    val titular: String? = null,
    val miniatura: Bitmap? = null,
    val guardando: Boolean = false,
    /** Banco donde ya está la misma llave, mientras se pregunta si se guarda igual. */
    val repetida: String? = null,
    /** Subida en un solo paso: se guarda apenas se lee la imagen. */
    val directo: Boolean = false,
    /** Cuándo responden el QR reportado, si el servidor lo dijo. */
    val cuando: String? = null,
)
