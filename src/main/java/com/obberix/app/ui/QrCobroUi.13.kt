package com.obberix.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.obberixNaranjaTexto
import com.obberix.app.viewmodel.MainViewModel

@Composable
fun FranjaQr(viewModel: MainViewModel, puntoId: Long, ruta: String) {
    // No divider, row or button is drawn when qrNegocio gives null for this point.
    val negocio = viewModel.qrNegocio(puntoId) ?: return
    val context = LocalContext.current
    // If several uploaded QRs share this route, only the first one is shown and shared.
    val cobro = negocio.qr.firstOrNull { it.ruta == ruta }
    // Nothing to show when the route has neither an uploaded QR nor a pending entry.
    if (cobro == null && negocio.sinQr.none { it.first == ruta }) return

    HorizontalDivider(
        Modifier.padding(vertical = 8.dp),
        thickness = 1.dp,
        color = Color(0xFFE5E7EB)
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (cobro != null) {
            ImagenCodigoQr(cobro.contenido, Modifier.size(46.dp).clip(RoundedCornerShape(6.dp)))
        } else {
            // The placeholder is also 46 dp, so the text column lines up the same with or without
            // a QR.
            Box(
                Modifier.size(46.dp).clip(RoundedCornerShape(8.dp))
                    .border(2.dp, obberixNaranjaTexto.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                IconoQr(obberixNaranjaTexto)
            }
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the width left after the 46 dp image and 10 dp spacer.
        Column(Modifier.weight(1f)) {
            Text("QR de cobro", color = textoFuerte, fontSize = 16.sp, fontWeight = FontWeight.Black)
            Text(
                if (cobro != null) "Llave ${cobro.llave}" else "Todavía no lo ha subido",
                color = grisTexto, fontSize = 14.sp
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        BotonNegro(
            "Compartir QR del negocio",
        ) { cobro?.let { compartirQr(context, LaminaQr(negocio, it, false)) } }
        FranjaQrItems(cobro, context, viewModel, negocio, puntoId, ruta)
    }
}
