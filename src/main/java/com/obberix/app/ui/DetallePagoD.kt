/*
 * Shows one payment as a bottom sheet over a dimmed backdrop, with its amount, payer, date, time,
 * bank, business and any saved observation, plus a field to write, save or delete that
 * observation. The draft text lives in local saveable state. Saving and deleting go through
 * MainViewModel.guardarNota, and the sheet reads the view model's errorNota and guardandoNota to
 * show the error and the busy label. Closing comes from three places: the back gesture, a tap on
 * the backdrop and the close button, and all of them call onCerrar.
 */
package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.NotaPago
import com.obberix.app.model.Pago
import com.obberix.app.ui.ComposableSingletonsPantallasPunto as PiezasPunto
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel

/** Un pago abierto, sobre la pantalla: quién pagó, cuándo, dónde, y su observación para escribirla o borrarla. */
@Composable
fun DetallePagoD(viewModel: MainViewModel, pago: Pago, onCerrar: () -> Unit) {
    // Keyed on the payment id and its stored note, so the draft is rebuilt from the saved text
    // when a different payment opens or when the note held by the payment changes. With no note,
    // the draft starts empty.
    var texto by rememberSaveable(pago.id, pago.nota) { mutableStateOf(pago.nota?.texto ?: "") }
    // Back closes the sheet through the same callback as the backdrop and the close button.
    BackHandler(onBack = onCerrar)
    // The dim backdrop closes the payment; taps on the sheet itself stay on it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).clickable(onClick = onCerrar),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty clickable with no indication takes taps on the sheet, so they never reach the
        // backdrop's clickable that would close it.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)).background(Color.White)
                .clickable(remember { MutableInteractionSource() }, null) {}
                .navigationBarsPadding().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ComposableSingletonsAvisoDiseno.avisoBarraPlaceholder()
            LogoBanco(pago.banco)
            Text("$ ${Formato.pesos(pago.valor)}", Modifier.padding(top = 8.dp), color = Diseno.navy, fontSize = 34.sp, fontWeight = FontWeight.Black)
            // If the formatted payer name is blank, the fixed label shows instead of an empty
            // line.
            Text(Formato.nombrePropio(pago.pagador).ifBlank { "Pago recibido" }, color = Diseno.texto, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            Dato("Fecha", Formato.fechaCompleta(pago.fecha))
            Dato("Hora", Formato.hora12(pago.hora))
            // Matches the stored bank string against BancoPago entry names, ignoring case, and
            // shows that entry's display name. An unknown bank string is shown as stored.
            Dato("Banco", BancoPago.entries.firstOrNull { it.name.equals(pago.banco, true) }?.nombre ?: pago.banco)
            // The business row appears only when the payment carries a business name.
            pago.puntoNombre?.let { Dato("Negocio", it) }
            Text("Observación", Modifier.fillMaxWidth().padding(top = 16.dp), color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black)
            // Author and note time are joined with " · " after dropping blank parts, so an empty
            // author leaves only the time with no stray separator. The line is absent when there
            // is no note.
            pago.nota?.let { n -> Text(listOf(n.autor, Formato.cuandoNota(n.en)).filter { it.isNotBlank() }.joinToString(" · "),
                Modifier.fillMaxWidth(), color = Diseno.textoSuave, fontSize = 14.sp) }
            OutlinedTextField(
                texto, { texto = it }, Modifier.fillMaxWidth().padding(top = 6.dp),
                placeholder = ComposableSingletonsAvisoDiseno.avisoEjemploText, minLines = 2,
                supportingText = { Text("${texto.codePointCount(0, texto.length)}/${NotaPago.MAXIMO}") },
            )
            viewModel.errorNota?.let { Text(it, Modifier.fillMaxWidth(), color = Sx.rojoTexto, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            // While a save is running, the label switches and the click body skips guardarNota, so
            // repeated taps do not start a second save.
            Boton(if (viewModel.guardandoNota) "Guardando…" else "Guardar observación", ancho = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                if (!viewModel.guardandoNota) viewModel.guardarNota(pago.id, texto)
            }
            // Deletion is sent as a save of empty text for this payment. The button appears only
            // when a note already exists.
            if (pago.nota != null) TextButton({ viewModel.guardarNota(pago.id, "") }, content = PiezasPunto.textoBorrarObservacion)
            BotonSecundarioD("Cerrar", Modifier.padding(top = 8.dp), onClick = onCerrar)
        }
    }
}
