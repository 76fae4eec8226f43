package com.obberix.app.ui.theme

import androidx.compose.ui.graphics.Color

// === Diseño del prototipo (un solo tema, claro) ===
object Diseno {
    /**
     * Duplicates ObberixNavy. Azul below duplicates ObberixAzulOscuro. Editing only one copy
     * splits the palette.
     */
    val Navy = Color(0xFF003F5D)        // navy de marca
    val Azul = Color(0xFF1F71B8)        // azul de acciones
    val Naranja = Color(0xFFE94E24)     // naranja medio liso
    /**
     * NaranjaDesde and NaranjaHasta are the two ends of an orange gradient. Naranja is the flat
     * color used where there is no gradient.
     */
    val NaranjaDesde = Color(0xFFF26A33)
    val NaranjaHasta = Color(0xFFD4401B)
    val NaranjaLetra = Color(0xFFC2410C)
    val NaranjaAnillo = Color(0xFFFDBA9F)
    val NaranjaAnilloSuave = Color(0xFFFFE4D9)
    val Verde = Color(0xFF16A34A)       // verde "conectado"
    val VerdeOscuro = Color(0xFF15803D)
    val Fondo = Color(0xFFF3F6F9)       // fondo muy pálido de la app
    val Texto = Color(0xFF0F1B2A)
    val TextoSuave = Color(0xFF5B6675)
    val GrisMenu = Color(0xFF6B7280)
    val SobreNavy = Color(0xFFD5E5F0)   // texto sobre el panel navy
    val SobreNavyRiel = Color(0xFFCFE0EE)
    val BordeTarjeta = Color(0xFFCBD8E4)
    val BordeSuave = Color(0xFFE6ECF1)
    val BordeCampo = Color(0xFFD7E1E9)
    val PildoraMenu = Color(0xFFDCEBF7)
    /**
     * Same value as Azul. Changing only one of them makes the bubble and the actions drift apart.
     */
    val Burbuja = Color(0xFF1F71B8)
    val Rojo = Color(0xFFDC2626)
}
