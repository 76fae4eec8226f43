package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

private val TextoAv = Color(0xFF334155)
private val AmbarAv = Color(0xFFB45309)

// —— Aviso sin wifi al bajar una voz ———————————————
@Composable
internal fun AvisosPagoDContenido(model: MainViewModel, id: String?, alTerminar: (String) -> Unit) {
    // A null id still shows the sheet, but neither button starts a download.
    val voz = id?.let { model.catalogoVoces?.voz(it) }
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFFEF3C7)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(IconosD.sinWifi, null, Modifier.size(30.dp), tint = AmbarAv)
        }
        Text(
            "No está en wifi",
            Modifier.padding(top = 12.dp), color = Diseno.navy,
            fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 27.sp,
        )
        // When the id is null or the catalog has no entry for it, the size shown falls back to 22
        // MB rather than leaving a blank.
        Text(
            "Esta voz pesa ${voz?.megas ?: 22} MB. ¿La bajamos con sus datos o espera a tener wifi?",
            Modifier.padding(top = 8.dp), color = TextoAv, fontSize = 16.sp,
            textAlign = TextAlign.Center, lineHeight = 24.sp,
        )
    }
    Spacer(Modifier.height(18.dp))
    // Both buttons pass the same id and differ only in the flag: false for "Esperar wifi", true
    // for "Bajar ahora". Each one then returns the sheet to "voces".
    BotonesHojaPg(
        "Esperar wifi", "Bajar ahora", rojo = false,
        onEsc = { id?.let { model.bajarVoz(it, false) }; alTerminar("voces") },
        onPri = { id?.let { model.bajarVoz(it, true) }; alTerminar("voces") },
    )
}

// —— Créditos de las voces (atribución CC BY-SA 4.0) —————————
@Composable
internal fun CreditosVoces(alVolver: (String) -> Unit) {
    Text(
        "Créditos de las voces",
        Modifier.fillMaxWidth(), color = Diseno.navy,
        fontSize = 22.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, lineHeight = 27.sp,
    )
    // CC BY-SA 4.0 requires crediting the source and sharing under the same license, so this text
    // should name both.
    Text(
        "Las voces de Avisora se entrenaron con las grabaciones Crowdsourced " +
            "high-quality Colombian Spanish de Google (OpenSLR 72), licencia CC BY-SA 4.0. " +
            "Las voces se comparten bajo esa misma licencia.",
        Modifier.padding(top = 12.dp), color = TextoAv, fontSize = 16.sp, lineHeight = 25.sp,
    )
    // Returns to the voice list rather than closing the sheet.
    BotonSecundarioD("Volver", Modifier.padding(top = 16.dp)) {
        alVolver("voces")
    }
}

// —— Tarjeta de cómo avisa ——————

@Composable
internal fun ComoAvisaAv(model: MainViewModel) {
    val aviso = model.modoAviso
    TarjetaAj(14.dp) {
        comoAvisaAvContent(aviso, model)
    }
}
