package com.obberix.app.ui.theme

import androidx.compose.ui.graphics.Color

// === ObbeRix · Paleta de marca ===
val ObberixNaranjaClaro = Color(0xFFF9B233)
val ObberixNaranjaOscuro = Color(0xFFE94E24)
/**
 * Reserved for highlighted text on light backgrounds. The plain orange tones are not used for that
 * role.
 */
val obberixNaranjaTexto = Color(0xFFC43D14)   // resaltado sobre fondo claro
val ObberixAzulClaro = Color(0xFF00B6ED)
val obberixAzulOscuro = Color(0xFF1F71B8)
/**
 * Same value as Diseno.navy. Change both together, or the brand navy will differ between screens.
 */
val obberixNavy = Color(0xFF003F5D)
val ObberixMorado = Color(0xFF954B97)
val ObberixMagenta = Color(0xFFE6007E)
val ObberixTeal = Color(0xFF29B8CE)

// Estados de conexión
val estadoConectado = Color(0xFF15803D)
/**
 * Same value as Diseno.rojo, and estadoConectado matches Diseno.verdeOscuro. Keep each pair in
 * step.
 */
val estadoDesconectado = Color(0xFFDC2626)

// === Diseño del rediseño ===
val obberixNavyProfundo = Color(0xFF002F47)   // navy profundo (fondos oscuros, texto sobre claro)
val ObberixBrillo = Color(0xFF096886)         // teal "brillo" (franjas y acentos)
val obberixDurazno = Color(0xFFFFB07C)        // naranja claro
val obberixDuraznoSuave = Color(0xFFFFF0DF)   // fondo durazno suave
val obberixCelesteSuave = Color(0xFFEAF6FA)   // superficie celeste suave
val FranjaAzul = Color(0xFFC9EAF8)              // franja azul deslavada

// Texto sobre el fondo oscuro
val textoSobreOscuro = Color(0xFFD5EAF3)
/**
 * Lighter variants of the connection-state colors, meant for text on the dark navy panel.
 */
val conectadoSobreOscuro = Color(0xFF86EFAC)
val DesconectadoSobreOscuro = Color(0xFFFCA5A5)
/** Morado de marca oscurecido para texto y enlaces sobre fondo claro. */
val obberixLilaSobreFondoClaro = Color(0xFF7B3A7D)
