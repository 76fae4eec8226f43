package com.obberix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Esquema claro de marca: azul como acento principal, naranja como secundario y teal como
 * terciario, sobre el fondo y el texto del diseño.
 */
private val ColoresObberix = lightColorScheme(
    primary = obberixAzulOscuro,        // acento azul de marca

    secondary = ObberixNaranjaOscuro,   // acento naranja de marca

    tertiary = ObberixTeal,

    background = Diseno.fondo,           // fondo muy pálido de la app
    onBackground = Diseno.texto,
    surface = Color.White,               // tarjetas blancas
    onSurface = Diseno.texto
)

/**
 * Tema de ObbeRix: esquema claro de marca con la tipografía de la app y las formas por defecto.
 */
@Composable
fun ObbeRixTheme(content: @Composable () -> Unit) {
    // Only the light scheme is supplied, so the system dark mode never changes these colors.
    // Shapes are not passed, so the Material defaults apply.
    MaterialTheme(
        colorScheme = ColoresObberix,
        typography = Typography,
        content = content
    )
}
