/*
 * Defines the app's font family from six bundled weights. It also builds a Material Typography in
 * which each default text style keeps its metrics and gets only this family.
 */
package com.obberix.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.obberix.app.R

/** Figtree, la letra de la app (res/font), en sus seis pesos. */
val figtree = FontFamily(
    Font(R.font.figtree_regular, FontWeight.Normal),
    Font(R.font.figtree_medium, FontWeight.Medium),
    Font(R.font.figtree_semibold, FontWeight.SemiBold),
    Font(R.font.figtree_bold, FontWeight.Bold),
    Font(R.font.figtree_extrabold, FontWeight.ExtraBold),
    Font(R.font.figtree_black, FontWeight.Black),
)

/** Los estilos de Material con Figtree. */
val Typography = Typography().run {
    // A local extension that copies a style and changes only its font family, leaving size, weight
    // and spacing as they are.
    fun TextStyle.f() = copy(fontFamily = figtree)
    // The styles go in positionally, in the constructor's order from display to label; swapping
    // two would put one style's metrics in another's slot.
    Typography(
        displayLarge.f(), displayMedium.f(), displaySmall.f(), headlineLarge.f(), headlineMedium.f(), headlineSmall.f(),
        titleLarge.f(), titleMedium.f(), titleSmall.f(), bodyLarge.f(), bodyMedium.f(), bodySmall.f(),
        labelLarge.f(), labelMedium.f(), labelSmall.f(),
    )
}
