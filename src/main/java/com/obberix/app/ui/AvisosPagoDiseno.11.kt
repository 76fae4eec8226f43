package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.SonidoDePago
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.DescargaVoz
import com.obberix.app.viewmodel.MainViewModel

private val GrisAv = Color(0xFF475569)     // gris de los textos secundarios
private val AzulAv = Color(0xFF1F71B8)     // azul del enlace de créditos

/**
 * This only forwards the id of the chosen sound to the model.
 */
fun hojaSonidosAvEscoger(model: MainViewModel, pago: SonidoDePago) {
    model.escogerSonido(pago.id)
}

/**
 * This plays the sound by its id without choosing it.
 */
fun hojaSonidosAvProbar(model: MainViewModel, pago: SonidoDePago) {
    model.probarSonido(pago.id)
}

// ============================================================================
// HojaVoces — elegir la voz de los AVISOS
// ============================================================================
@Composable
internal fun HojaVocesAv(
    model: MainViewModel,
    onEscoger: (String) -> Unit,
    onReintentar: (String) -> Unit,
    onCreditos: () -> Unit,
    onListo: () -> Unit,
) {
    // The scroll position is remembered across recompositions, so a change in the list or the
    // download notice does not jump the sheet back to the top.
    val scroll = rememberScrollState()
    // The catalog and download are read on every recomposition, so the rows and the notice follow
    // whatever the model holds at that moment.
    val catalogo = model.catalogoVoces
    val descarga = model.descargaVoz
    // A null catalog gives an empty list, so only the phone voice row is shown.
    val voces = catalogo?.voces ?: emptyList()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(scroll),
    ) {
        Text(
            text = "Voz de los avisos",
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 27.sp,
            color = Diseno.navy,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            text = "Escoja la voz que dice sus pagos en este celular. Toque ▶ Probar para oírla.",
            fontSize = 15.sp,
            lineHeight = 22.sp,
            color = GrisAv,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
        )

        // The phone voice always comes first, and the catalog voices follow in the order received,
        // 8 dp apart.
        Column(
            modifier = Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 1) Voz del teléfono: la que ya trae el celular, sin voz del catálogo.
            FilaVozAv(
                model = model,
                id = "telefono",
                nombre = "Voz del teléfono",
                tipo = "La de hoy, ya viene en su celular",
                ini = "Tel",
                fondo = Color(0xFFE2E8F0),
                tinta = GrisAv,
                voz = null,
                onEscoger = onEscoger,
                onReintentar = onReintentar,
            )
            // 2) Voces del catálogo, en el orden en que llegan.
            voces.forEach { v ->
                val esMujer = v.genero.equals("mujer", ignoreCase = true)
                // Any gender other than "mujer" (compared ignoring case) gets the blue badge. The
                // badge letter is the first character of the name, so an empty name leaves the
                // badge blank.
                FilaVozAv(
                    model = model,
                    id = v.id,
                    nombre = v.nombre,
                    tipo = v.descripcion,
                    ini = v.nombre.take(1),
                    fondo = if (esMujer) Color(0xFFFCE7F3) else Color(0xFFDBEAFE),
                    tinta = if (esMujer) Color(0xFFBE185D) else Color(0xFF1D4ED8),
                    voz = v,
                    onEscoger = onEscoger,
                    onReintentar = onReintentar,
                )
            }
        }

        // Aviso mientras una voz se está bajando (no se muestra si la descarga falló).
        descarga?.let { d ->
            if (d.fase != DescargaVoz.Fase.ERROR) {
                // This shows only while a download exists and is not in ERROR. With no download,
                // nothing is shown. The top padding comes before clip and background so the gap
                // above stays uncoloured. The inner padding comes after them so the blue box
                // surrounds the text.
                Row(
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Sx.azulClaro)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The icon has no content description because the text beside it already says
                    // everything; a screen reader would otherwise repeat it.
                    Icon(
                        imageVector = IconosD.bajar,
                        contentDescription = null,
                        tint = Sx.infoTexto,
                        modifier = Modifier
                            .padding(top = 1.dp)
                            .size(20.dp),
                    )
                    Text(
                        text = "Se baja una sola vez y después funciona sin internet. " +
                            "Mientras baja, sus pagos siguen sonando con la voz del teléfono.",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 22.sp,
                        color = Sx.infoTexto,
                    )
                }
            }
        }

        Text(
            text = "Se escoge en cada celular. Cada caja del negocio puede tener su voz.",
            fontSize = 14.sp,
            lineHeight = 20.sp,
            color = GrisAv,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        )
        // Enlace a los créditos de las voces.
        Text(
            text = "Créditos de las voces",
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraBold,
            color = AzulAv,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 8.dp)
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(role = Role.Button, onClick = onCreditos)
                .padding(horizontal = 10.dp, vertical = 10.dp),
        )
        // Done only calls onListo; nothing is chosen or saved here.
        BotonSecundarioD(
            texto = "Listo",
            onClick = onListo,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}
