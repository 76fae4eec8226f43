/*
 * Keeps fixed composable lambdas as values in one object, so each is built once and the same
 * instance is handed out on every recomposition. The receivers decide where each fits: the
 * RowScope ones suit row-based content slots such as button labels, and the LazyItemScope ones
 * suit lazy list items. None of them takes parameters or holds state.
 */
package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obberix.app.ui.theme.Diseno

/** Contenidos composables fijos que usa la pantalla de pagos. */
object PagosDisenoComposableSingletons {
    /**
     * The padding comes before size, so the 44 by 5 dp bar takes 29 dp of height in total.
     * Clipping before background keeps the color inside the rounded shape, and the 3 dp radius
     * rounds the 5 dp bar fully at both ends.
     */
    val barraArrastre: @Composable (() -> Unit) =
        {
            Box(
                Modifier
                    .padding(top = 10.dp, bottom = 14.dp)
                    .size(width = 44.dp, height = 5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Diseno.bordeCampo)
            )
        }

    /**
     * Padding comes before fillMaxWidth, so the 1 dp line stops 16 dp short of each side and takes
     * 19 dp of height.
     */
    val itemSeparador: @Composable (LazyItemScope.() -> Unit) =
        {
            Box(
                Modifier
                    .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 4.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(Color(0xFFE2E8EE))
            )
        }

    /**
     * The RowScope receiver lets this lambda be passed straight to a slot that expects one.
     */
    val textoCancelar: @Composable (RowScope.() -> Unit) =
        { Text("Cancelar") }

    val textoListo: @Composable (RowScope.() -> Unit) =
        {
            Text("Listo", fontWeight = FontWeight.ExtraBold)
        }

    /**
     * fillMaxWidth comes before padding, so the text spans the list width with its 28 dp inset
     * inside, and TextAlign.Center centers it across that width.
     */
    val itemCargando: @Composable (LazyItemScope.() -> Unit) =
        {
            Text(
                "Cargando…",
                modifier = Modifier.fillMaxWidth().padding(28.dp),
                textAlign = TextAlign.Center,
                color = Sx.gris,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

    /**
     * This leaves 24 dp of empty space after the last list item.
     */
    val itemEspacioFinal: @Composable (LazyItemScope.() -> Unit) =
        { Spacer(Modifier.height(24.dp)) }
}
