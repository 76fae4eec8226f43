package com.obberix.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel

/**
 * El aviso que baja desde arriba cuando llega un pago (recibirPago lo abre y lo cierra a los 5 s):
 * el último pago, con el aro del banco; tocarlo abre el pago.
 */
@Composable
fun AvisoPagoEnAppD(viewModel: MainViewModel) {
    // Only the first entry of avisoLista is shown in full; the rest are only counted below.
    val pago = viewModel.avisoLista.firstOrNull()
    AnimatedVisibility(
        viewModel.avisoAbierto && pago != null,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        // The visibility condition does not narrow pago inside this lambda. The content also keeps
        // recomposing during the exit animation, when pago may already be null, so this return
        // leaves the sliding card empty instead of crashing.
        if (pago == null) return@AnimatedVisibility
        // The bank is matched to the enum name ignoring case. With no match, the plain LogoBanco
        // below is drawn instead of the ringed logo.
        val banco = BancoPago.entries.firstOrNull { it.name.equals(pago.banco, true) }
        Row(
            Modifier.statusBarsPadding().padding(12.dp).fillMaxWidth().sombraD(10.dp, RoundedCornerShape(20.dp), alpha = 0.25f)
                .clip(RoundedCornerShape(20.dp)).background(Color.White)
                .clickable { viewModel.cerrarAviso(); viewModel.abrirPago(pago) }.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (banco != null) {
                // The 3dp padding lets the sweep gradient of banco.aro show as a ring around the
                // clipped logo.
                Box(Modifier.size(56.dp).clip(CircleShape).background(Brush.sweepGradient(banco.aro)).padding(3.dp)) {
                    Image(painterResource(banco.logo), banco.nombre, Modifier.clip(CircleShape))
                }
            } else LogoBanco(pago.banco)
            Column(Modifier.weight(1f)) {
                Text(if (viewModel.avisoAtrasado) "Pago que llegó tarde" else "¡Pago recibido!", color = Diseno.verdeOscuro, fontSize = 15.sp, fontWeight = FontWeight.Black)
                Text("$ ${Formato.pesos(pago.valor)}", color = Diseno.navy, fontSize = 26.sp, fontWeight = FontWeight.Black)
                // A pagador that formats to blank is dropped, and so is a null puntoNombre. No
                // stray " · " is shown, and with neither present the line is empty.
                Text(listOfNotNull(Formato.nombrePropio(pago.pagador).ifBlank { null }, pago.puntoNombre).joinToString(" · "),
                    color = Diseno.texto, fontSize = 15.sp)
                // Counts the entries beyond the one shown; with three in avisoLista this reads "y
                // 2 más".
                if (viewModel.avisoLista.size > 1) Text("y ${viewModel.avisoLista.size - 1} más", color = Diseno.textoSuave, fontSize = 14.sp)
            }
            // The 40dp area stays tappable while 8dp of padding shrinks the drawn icon to 24dp.
            Icon(IconosC.x, "Cerrar", Modifier.size(40.dp).clip(CircleShape).clickable(role = Role.Button, onClick = viewModel::cerrarAviso).padding(8.dp),
                tint = Diseno.textoSuave)
        }
    }
}
