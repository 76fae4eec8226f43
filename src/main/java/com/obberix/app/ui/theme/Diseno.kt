package com.obberix.app.ui.theme

import androidx.compose.ui.graphics.Color

// === Diseño del prototipo (un solo tema, claro) ===
object Diseno {
    /**
     * Duplicates obberixNavy. Azul below duplicates obberixAzulOscuro. Editing only one copy
     * splits the palette.
     */
    val navy = Color(0xFF003F5D)        // navy de marca
    val azul = Color(0xFF1F71B8)        // azul de acciones
    val naranja = Color(0xFFE94E24)     // naranja medio liso
    /**
     * NaranjaDesde and NaranjaHasta are the two ends of an orange gradient. Naranja is the flat
     * color used where there is no gradient.
     */
    val NaranjaDesde = Color(0xFFF26A33)
    val NaranjaHasta = Color(0xFFD4401B)
    val naranjaLetra = Color(0xFFC2410C)
    val NaranjaAnillo = Color(0xFFFDBA9F)
    val NaranjaAnilloSuave = Color(0xFFFFE4D9)
    val verde = Color(0xFF16A34A)       // verde "conectado"
    val verdeOscuro = Color(0xFF15803D)
    val fondo = Color(0xFFF3F6F9)       // fondo muy pálido de la app
    val texto = Color(0xFF0F1B2A)
    val textoSuave = Color(0xFF5B6675)
    val GrisMenu = Color(0xFF6B7280)
    val sobreNavy = Color(0xFFD5E5F0)   // texto sobre el panel navy
    val SobreNavyRiel = Color(0xFFCFE0EE)
    val bordeTarjeta = Color(0xFFCBD8E4)
    val BordeSuave = Color(0xFFE6ECF1)
    val bordeCampo = Color(0xFFD7E1E9)
    val PildoraMenu = Color(0xFFDCEBF7)
    /**
     * Same value as Azul. Changing only one of them makes the bubble and the actions drift apart.
     */
    val Burbuja = Color(0xFF1F71B8)
    val rojo = Color(0xFFDC2626)
    val slate800 = Color(0xFF1E293B)    // título de las filas de voz
    val acentoClaro = Color(0xFF00B6ED) // acción de texto sobre fondo blanco
}
