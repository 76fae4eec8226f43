/*
 * Holds three fixed pieces of card content as composable lambdas on ColumnScope: a message for an
 * account without a referral code, the list of referral rules, and an empty state for when no
 * business has signed up yet. Because they are vals on an object, each lambda is created once and
 * the same instance is reused wherever it is passed. None of them take parameters or share state.
 * They only read colors, icons and helpers defined elsewhere in the app.
 */
package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obberix.app.ui.theme.Diseno

// Fixed card contents used by the recommendation screen.
@Suppress("unused", "RemoveRedundantQualifierName")
internal object ComposableSingletonsRecomendarDiseno {

    // Shown when the account has no referral code yet.
    val sinCodigo: @Composable (ColumnScope.() -> Unit) = {
        Text("Su cuenta todav\u00eda no tiene c\u00f3digo para recomendar.", modifier = Modifier.fillMaxWidth(), color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
        Text("Escr\u00edbanos por WhatsApp y lo activamos.", modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = gris2C, fontSize = 15.sp, textAlign = TextAlign.Center)
    }

    // Rules of the referral program, one checked row per rule.
    val reglasRecomendar: @Composable (ColumnScope.() -> Unit) = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The list is rebuilt each time this lambda runs, and its order is the order shown on
            // screen. Adding a rule only needs another string here.
            val reglas: List<String> = listOf("Durante los 15 d\u00edas gratis de su amigo todav\u00eda no cuenta. Cuenta cuando paga su primer mes.", "No se paga en dinero: es descuento en su plan.", "Si en un mes junta m\u00e1s de dos, el descuento que sobra pasa a los meses siguientes.", "Cada negocio nuevo cuenta para un solo c\u00f3digo: el primero con el que se registr\u00f3.")
            for (s in reglas) {
                // Top alignment keeps the mark level with the first line of a rule that wraps over
                // several lines, instead of centering it on the whole block.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    ChuloCirculoAsis(22.dp, Diseno.navy)
                    // weight(1f) gives the text the width left after the 22 dp mark and the 10 dp
                    // gap, so long rules wrap inside the row.
                    Text(s, modifier = Modifier.weight(1f), color = Sx.grisOscuro, fontSize = 15.sp, lineHeight = 21.sp)
                }
            }
        }
    }

    // Empty state when no business has registered with the code yet.
    val sinRecomendados: @Composable (ColumnScope.() -> Unit) = {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Clip comes before background so the fill takes the rounded shape. The centered 28 dp
            // icon leaves a 12 dp margin on each side of the 52 dp box.
            Box(modifier = Modifier.size(52.dp).clip(RoundedCornerShape(16.dp)).background(Sx.azulClaro), contentAlignment = Alignment.Center) {
                // A null description keeps screen readers from announcing the icon, since the text
                // below carries the message.
                Icon(imageVector = IconosD.tiendaNg, contentDescription = null, modifier = Modifier.size(28.dp), tint = Diseno.azul)
            }
            // textAlign Center is still needed because the column's centering does not center the
            // wrapped lines inside the Text.
            Text("Cuando un negocio se registre con su c\u00f3digo, aparecer\u00e1 aqu\u00ed.", modifier = Modifier.padding(top = 12.dp), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 22.sp)
            // Text between ** is rendered bold in the given color.
            val text: AnnotatedString = conNegritas("Use el bot\u00f3n **Recomendar** de arriba para enviar su c\u00f3digo.", VerdeRc)
            // gris2C is the base color, and any span in the AnnotatedString that sets its own
            // color overrides it.
            Text(text, modifier = Modifier.padding(top = 6.dp), color = gris2C, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
        }
    }
}
