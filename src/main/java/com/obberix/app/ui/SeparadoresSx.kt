package com.obberix.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Pone el separador en las posiciones pedidas sin cambiar el texto real. */
class SeparadoresSx(
    private val sep: Char,
    private val posiciones: (largo: Int) -> List<Int>
) : VisualTransformation {
    override fun filter(text: androidx.compose.ui.text.AnnotatedString): TransformedText {
        val crudo = text.text
        // Positions outside 1 until length are dropped, so a separator never opens or closes the
        // text; duplicates collapse in the set.
        val cortes = posiciones(crudo.length).filter { it in 1 until crudo.length }.toSet()
        // Texto mostrado y mapas de posición en los dos sentidos
        val sb = StringBuilder()
        // mapIdaArr[i] = posición en el mostrado del carácter i (y del final)
        val mapIdaArr = IntArray(crudo.length + 1)
        for (i in crudo.indices) {
            if (i in cortes) sb.append(sep)
            // The separator goes in before the character, so the character's display index is
            // counted after it.
            mapIdaArr[i] = sb.length
            sb.append(crudo[i])
        }
        mapIdaArr[crudo.length] = sb.length

        // mapVueltaArr[j] = posición en el original para la salida j (o el final)
        val mapVueltaArr = IntArray(sb.length + 1)
        var orig = 0
        for (out in 0..sb.length) {
            // A display offset that lands on a separator maps to the next original character, e.g.
            // with "1.000" offset 1 maps back to 1.
            while (orig < crudo.length && mapIdaArr[orig] < out) orig++
            mapVueltaArr[out] = orig
        }

        val mostrado = sb.toString()
        return TransformedText(
            androidx.compose.ui.text.AnnotatedString(mostrado),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int) =
                    mapIdaArr[offset.coerceIn(0, crudo.length)]
                override fun transformedToOriginal(offset: Int) =
                    mapVueltaArr[offset.coerceIn(0, mostrado.length)].coerceIn(0, crudo.length)
            }
        )
    }

    companion object {
        // Miles con punto: 20.000.000
        val Miles = SeparadoresSx('.', { largo ->
            (1 until largo).filter { (largo - it) % 3 == 0 }
        })
        // Celular con espacios tras el 3.º y el 6.º dígito
        val Celular = SeparadoresSx(' ', { largo -> listOf(3, 6) })
        // Llave con un espacio tras el 4.º carácter
        val Llave = SeparadoresSx(' ', { largo -> listOf(4) })
    }
}
