package com.obberix.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.QrNegocio
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.viewmodel.MainViewModel

@Composable
internal fun VentanaElegirQr(viewModel: MainViewModel, negocio: QrNegocio) {
    // Falls back to an empty list when no point matches this business id. Every row then shows the
    // bank name, because no account can count as repeated.
    val activos = viewModel.puntos.firstOrNull { it.id == negocio.id }?.bancos?.activos ?: emptyList()
    VentanaFormulario(
        "QR de cobro de " + negocio.nombre,
        viewModel::cerrarElegirQr,
        {
            // Same callback as dismissing the window, so both paths close it the same way.
            BotonVentana("Cerrar", Modifier.weight(1f), onClick = viewModel::cerrarElegirQr)
        }
    ) {
        // With no entries there is nothing to pick, so only the guidance text is shown and the
        // Close button is the one action.
        if (negocio.sinQr.isEmpty()) {
            Text(
                "Este negocio todav\u00eda no recibe pagos de ning\u00fan banco. Primero escoja su banco en Mi negocio; despu\u00e9s podr\u00e1 subir su QR.",
                color = textoFuerte,
                fontSize = 16.sp
            )
        } else {
            Text(
                "Suba el QR que le da su banco para mostrarlo en caja, compartirlo por WhatsApp o imprimirlo. \u00bfDe cu\u00e1l banco?",
                color = textoFuerte,
                fontSize = 16.sp
            )
            for ((ruta, banco) in negocio.sinQr) {
                // Matched by route, not by bank, so two accounts at one bank each resolve to their
                // own card. Null when no active account has this route, and the row then shows the
                // plain bank name.
                val activo = activos.firstOrNull { it.ruta == ruta }
                // Several active accounts of the same bank: name the card itself and show its detail
                val repetido = activos.count { it.banco == banco } > 1
                // The whole row is the tap target. Tapping uploads a QR for this business and this
                // route.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .sizeIn(minHeight = 64.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .border(2.dp, Color(0xFFE5E7EB), RoundedCornerShape(16.dp))
                        .clickable(role = Role.Button) { viewModel.subirQr(negocio.id, ruta) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LogoBanco(banco)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            if (repetido && activo != null) activo.nombreTarjeta else QrBreB.nombreBanco(banco),
                            color = obberixNavy,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )
                        if (repetido && activo != null) {
                            Text(activo.detalle, color = grisTexto, fontSize = 14.sp)
                        }
                    }
                    Text("\u203a", color = grisTexto, fontSize = 28.sp)
                }
            }
        }
    }
}
