package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.viewmodel.MainViewModel

@Composable
fun BotonQrGrande(viewModel: MainViewModel) {
    // Renders nothing until the business QR list is available.
    val qrNegocios = viewModel.qrNegocios ?: return
    val texto: String
    val idObjetivo: Long?
    val conQr: Boolean
    if (viewModel.esDueno) {
        // An owner only gets the large button when the account has exactly one point
        if (viewModel.puntos.size != 1) return
        val negocio = qrNegocios.find { it.id == viewModel.puntos[0].id } ?: return
        // A point with neither a QR nor sinQr entries gets no button at all.
        if (negocio.qr.isEmpty() && negocio.sinQr.isEmpty()) return
        // Without a QR the button offers to add one and uses the outlined style.
        conQr = negocio.qr.isNotEmpty()
        texto = if (conQr) "Mostrar QR para cobrar" else "Agregar su QR de cobro"
        idObjetivo = negocio.id
    } else {
        // Non-owners never get the add option; only businesses that already have a QR count.
        val conQrLista = qrNegocios.filter { it.qr.isNotEmpty() }
        if (conQrLista.isEmpty()) return
        conQr = true
        texto = "Mostrar QR para cobrar"
        // Null when two or more businesses have a QR, so abrirQr then gets no single business to
        // open.
        idObjetivo = conQrLista.singleOrNull()?.id
    }
    // Placed after every early return so the gap appears only together with the button.
    Spacer(Modifier.height(8.dp))
    Row(
        Modifier.fillMaxWidth().sizeIn(minHeight = 58.dp).clip(RoundedCornerShape(16.dp))
            .then(if (conQr) Modifier.background(obberixNavy) else Modifier.border(2.dp, obberixNavy, RoundedCornerShape(16.dp)).background(Color.White))
            .clickable(role = Role.Button) { viewModel.abrirQr(idObjetivo) }
            .padding(14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconoQr(if (conQr) Color.White else obberixNavy)
        Spacer(Modifier.width(10.dp))
        Text(texto, fontSize = 19.sp, fontWeight = FontWeight.Black, color = if (conQr) Color.White else obberixNavy)
    }
}

@Composable
fun BotonQrNegocio(viewModel: MainViewModel, id: Long, nombre: String) {
    val negocio = viewModel.qrNegocio(id) ?: return
    val conQr = negocio.qr.isNotEmpty()
    // Same rule as the large button: hidden when the business has neither a QR nor sinQr entries.
    if (!conQr && negocio.sinQr.isEmpty()) return
    // The icon has no text, so screen readers get the business name from the semantics
    // description.
    Box(
        Modifier.padding(end = 10.dp).size(48.dp).clip(RoundedCornerShape(12.dp))
            .then(if (conQr) Modifier.background(obberixNavy) else Modifier.border(2.dp, grisTexto.copy(alpha = 0.6f), RoundedCornerShape(12.dp)))
            .clickable(role = Role.Button) { viewModel.abrirQr(id) }
            .semantics { contentDescription = "Mostrar el QR de $nombre" },
        contentAlignment = Alignment.Center
    ) { IconoQr(if (conQr) Color.White else grisTexto) }
}
