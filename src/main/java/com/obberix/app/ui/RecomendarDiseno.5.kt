package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.Recomendado
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

@Composable
private fun PasoRc(color: Color, n: Int, titulo: String, texto: String, ultimo: Boolean = false) {
    Row(
        Modifier.fillMaxWidth()
            // Bottom divider line, except on the last step
            .then(if (ultimo) Modifier else Modifier.drawBehind {
                // The line sits on the bottom edge of the row, drawn before padding is applied so
                // it spans the full width.
                drawLine(lineaC, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
            })
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(color),
            contentAlignment = Alignment.Center
        ) {
            Text(n.toString(), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
        // Weight lets the text column take the width left after the 34dp badge and the 12dp gap,
        // so long text wraps instead of pushing the row.
        Column(Modifier.weight(1f)) {
            Text(titulo, color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            // Bold segments inside the body text are set in navy by conNegritas.
            Text(
                conNegritas(texto, Diseno.navy), color = Sx.grisOscuro, fontSize = 15.sp,
                lineHeight = 21.sp, modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}

@Composable
internal fun RecomendadosRc(model: MainViewModel, todos: Boolean, onTodos: () -> Unit, onRecordar: (String) -> Unit) {
    val lista = model.recomendados
    val error = model.errorRecomendados
    // The count falls back to 0 while loading or after an error, so the title always renders.
    TituloSecRc("Sus recomendados", lista?.size ?: 0)
    when {
        // A load failure shows only while no list is held; once a list exists, a later error is
        // not shown here and the old list stays.
        lista == null && error != null -> TarjetaRc {
            TextoSmall(error, color = Diseno.rojo)
            BotonOutline("Reintentar") { model.cargarRecomendados() }
        }
        // Null list without an error means the load is still in progress.
        lista == null -> Text("Cargando…", color = grisC, fontSize = 15.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp), textAlign = TextAlign.Center)
        // Reached only with a non-null list, so the smart cast makes isEmpty safe; an empty result
        // gets guidance instead of an empty list.
        lista.isEmpty() -> TarjetaRc {
            Text(
                buildAnnotatedString {
                    append("Aún no registra a nadie. Use el botón ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("+") }
                    append(" que está arriba para agregar a la persona que todavía no es cliente nuestro y que va a traer por usted.")
                },
                color = grisC, fontSize = 15.sp, lineHeight = 21.sp
            )
        }
        else -> ListaRecomendadosRc(model, lista, todos, onTodos, onRecordar)
    }
}

/** Cómo funciona recomendar, paso a paso, con el código del Amigo. */
@Composable
internal fun ComoFuncionaRc(idCliente: String) {
    PasoRc(Diseno.azul, 1, "Comparta su código", "Mándelo por WhatsApp con el botón de arriba: es **$idCliente**.")
    PasoRc(Diseno.naranja, 2, "Su amigo se registra", "Crea su cuenta en ObbeRix con **su código** y prueba gratis.")
    PasoRc(VerdeRc, 3, "Usted gana", "Cuando paga su primer mes, usted tiene **50 % de descuento** en su siguiente mensualidad.", ultimo = true)
}
