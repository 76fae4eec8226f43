package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.config.VelocidadVoz
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

private val GrisAv = Color(0xFF475569)

@Composable
internal fun AvisosPagoD(
    model: MainViewModel,
) {
    val context = LocalContext.current
    // Each sheet below opens only when this holds its own key, so at most one sheet shows at a
    // time. An empty string means no sheet is open.
    var seccion by remember { mutableStateOf("") }
    // This holds the id of the voice that could not be chosen, and stays null until a choice or
    // retry fails.
    var mensajeVoz by remember { mutableStateOf<String?>(null) }
    var resultadoAviso by remember { mutableStateOf<String?>(null) }

    // A voice that cannot be used yet keeps its id and opens the data section.
    fun escoger(identificador: String) {
        if (!model.escogerVoz(identificador)) {
            mensajeVoz = identificador
            seccion = "datos"
        }
    }

    // The model call takes no id. The id is kept only when the retry fails, the same way escoger
    // keeps it.
    fun reintentar(identificador: String) {
        if (!model.reintentarVoz()) {
            mensajeVoz = identificador
            seccion = "datos"
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        ScrollAjustado(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 24.dp),
            gap = 14.dp,
        ) {
            BotonD("Cambiar sonidos", { seccion = "sonidos" }, 66.dp, 18.sp)
            BotonD("Cambiar voz", { seccion = "voces" }, 66.dp, 18.sp)
            TarjetaAj {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // There is one equal-width box per speed. The selected one is drawn inverted,
                    // and tapping a box sends that speed to the model.
                    VelocidadVoz.entries.forEach { voz ->
                        val seleccionada = model.velocidadVoz == voz
                        // The clip and the border share one shape, so the background fill and the
                        // outline have the same rounded corners.
                        val forma = RoundedCornerShape(14.dp)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 52.dp)
                                .clip(forma)
                                .background(if (seleccionada) Diseno.Navy else Color.White)
                                .border(2.dp, Diseno.Navy, forma)
                                .clickable(role = Role.RadioButton) { model.cambiarVelocidadVoz(voz) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                voz.texto,
                                color = if (seleccionada) Color.White else Diseno.Navy,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Black,
                            )
                        }
                    }
                }
                Text(
                    "Vale desde el siguiente pago.",
                    modifier = Modifier.padding(top = 8.dp),
                    color = GrisAv,
                    fontSize = 15.sp,
                )
            }
            // Each tap runs the test again and replaces the previous result.
            BotonD("Prueba de anuncio", { resultadoAviso = probarAvisoD(context, model) }, 66.dp, 18.sp)
        }
    }

    HojaEnIntentoD(visible = seccion == "sonidos", onCerrar = { seccion = "" }) {
        HojaSonidosAv(model, { seccion = "" })
    }
    HojaEnIntentoD(visible = seccion == "voces", onCerrar = { seccion = "" }) {
        // This runs when the sheet content enters composition, not on each recomposition, so the
        // voice list loads when the sheet is shown.
        LaunchedEffect(Unit) { model.cargarVocesDisponibles() }
        HojaVocesAv(model, ::escoger, ::reintentar, { seccion = "creditos" }, { seccion = "" })
    }
    // Closing the credits goes back to the voice list.
    HojaEnIntentoD(visible = seccion == "creditos", onCerrar = { seccion = "voces" }) {
        CreditosVocesPantallaD()
    }
}
