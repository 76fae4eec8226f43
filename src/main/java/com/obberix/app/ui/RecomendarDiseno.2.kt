package com.obberix.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

/** Naranja para el código y el propio botón (marca), en fondo cremoso. */
private val NaranjaRc = Color(0xFFC2410C)

/** Tarjeta del código de recomendación (rediseño). */
@Composable
fun ColumnScope.recomendarDTarjeta(
    codigo: String,
    contexto: Context,
    copiado: MutableState<Boolean>,
    compartir: MutableState<Boolean>,
    estadoCopia: MutableState<Boolean>
) {
    // Tarjeta cremosa con borde punteado naranja.
    val shCodigo = RoundedCornerShape(16.dp)
    // Clip runs before background and the dotted border so the cream fill follows the 16 dp
    // corners, matching the radius given to bordePunteado.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(shCodigo)
                .background(Color(0xFFFFF7F2))
                .bordePunteado(Diseno.naranja, 16.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the code text take the leftover width, keeping the Copiar button at its
        // own size even for long codes.
        Column(Modifier.weight(1f)) {
            Text("SU CÓDIGO", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = NaranjaRc, letterSpacing = 0.6.sp)
            Text(codigo, fontSize = 28.sp, fontWeight = FontWeight.Black, color = NaranjaRc, letterSpacing = 1.sp)
        }

        // The lambda is remembered per contexto and codigo so the clickable keeps the same
        // callback across recompositions; a new code or context rebuilds it. copiado and
        // estadoCopia are not keys, so the lambda holds the state objects passed first.
        val onCopiarClick = remember(contexto, codigo) { { copiarClick(contexto, codigo, copiado, estadoCopia) } }
        // Botón "Copiar": mientras `copiado` está activo muestra "¡Copiado!" sobre fondo
        // verde; si no, botón naranja (marca). Texto blanco.
        Box(
            Modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (copiado.value) VerdeRc else NaranjaRc)
                .clickable(onClick = onCopiarClick, role = Role.Button)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = if (copiado.value) "¡Copiado!" else "Copiar",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }

    // Top alignment plus 2 dp top padding on the 16 dp icon lines it up with the first line of
    // text when the note wraps.
    Row(
        modifier = Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(IconosD.info, null, tint = grisC, modifier = Modifier.padding(top = 2.dp).size(16.dp))
        Text(
            "Lleva los últimos 6 números de su cédula. Es su ID de cliente y no cambia.",
            color = grisC, fontSize = 15.sp, lineHeight = 21.sp
        )
    }

    // Botón principal: ancho completo, representativo ("Recomendar" + ícono compartir).
    val shRec = RoundedCornerShape(16.dp)
    // Keyed only on compartir, so the click handler is recreated only when a different state
    // object is passed, not on every recomposition.
    val onCompartirClick = remember(compartir) { { compartirClick(compartir) } }
    // sombraD is applied before clip so the shadow is drawn outside the rounded shape; clipping
    // first would cut it off.
    Row(
        modifier =
            Modifier.padding(top = 16.dp).fillMaxWidth().heightIn(min = 60.dp).sombraD(8.dp, shRec, VerdeRc, 0.25f)
                .clip(shRec)
                .background(VerdeRc)
                .clickable(onClick = onCompartirClick, role = Role.Button),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null description because the "Recomendar" text beside it already labels
        // the button for accessibility.
        Icon(IconosD.compartir, null, tint = Color.White, modifier = Modifier.size(24.dp))
        Text("Recomendar", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

/** El código del Amigo en su tarjeta: copiarlo ([onCopiado]) o recomendarlo por WhatsApp. */
@Composable
fun ColumnScope.CodigoRc(idCliente: String, aviso: String?, context: Context, onWhatsApp: () -> Unit, onCopiado: () -> Unit) {
    val copiado = remember { mutableStateOf(false) }
    val compartir = remember { mutableStateOf(false) }
    // Los botones de la tarjeta marcan el estado; aquí se le avisa a la pantalla.
    LaunchedEffect(copiado.value) { if (copiado.value) { onCopiado(); delay(1800); copiado.value = false } }
    LaunchedEffect(compartir.value) { if (compartir.value) { compartir.value = false; onWhatsApp() } }
    recomendarDTarjeta(idCliente, context, copiado, compartir, copiado)
}

/** Copia el código y lo marca como copiado. */
private fun copiarClick(contexto: Context, codigo: String, copiado: MutableState<Boolean>, estadoCopia: MutableState<Boolean>) {
    contexto.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Código ObbeRix", codigo))
    copiado.value = true
    estadoCopia.value = true
}

private fun compartirClick(compartir: MutableState<Boolean>) {
    compartir.value = true
}
