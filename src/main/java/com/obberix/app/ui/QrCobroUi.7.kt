package com.obberix.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.obberix.app.logica.QrBreB
import com.obberix.app.util.WhatsApp
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.launch

@Composable
internal fun VentanaNumeroQr(lamina: LaminaQr, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Saveable, so a typed number survives rotation; the error below is plain remember and is
    // cleared when the screen is recreated.
    var celular by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val banco = QrBreB.nombreBanco(lamina.q.banco, lamina.q.nombre)

    VentanaFormulario(
        titulo = "Enviar a un número nuevo",
        onCerrar = onDismiss,
        botones = {
            BotonVentana("Volver", Modifier.weight(1f), onClick = onDismiss)
            BotonVentana("Abrir WhatsApp", Modifier.weight(1f), relleno = true) {
                // Spaces the field accepts are dropped here: "300 123 4567" becomes "3001234567"
                // and is sent as "573001234567".
                val solo = celular.filter(Char::isDigit)
                // Celular colombiano: 10 dígitos que empiezan por 3; se envía con el indicativo 57.
                if (!solo.matches(Regex("^3\\d{9}$"))) {
                    error = "El celular debe tener 10 dígitos y empezar por 3."
                } else {
                    WhatsApp.chat(
                        context, "57" + solo,
                        QrBreB.mensaje(lamina.n.nombre, lamina.q.llave, banco, false)
                    )
                    // Closes only after a valid number opens the chat; on a bad number the window
                    // stays open showing the error.
                    onDismiss()
                }
            }
        }
    ) {
        Text("No tiene que estar guardado en sus contactos.", color = grisTexto, fontSize = 15.sp)
        Campo(
            "Celular de su cliente", celular,
            { v ->
                // Solo dígitos y espacios, hasta 13 caracteres.
                celular = v.filter { it.isDigit() || it == ' ' }.take(13)
                // Any edit hides the previous error until the next attempt.
                error = null
            },
            teclado = KeyboardType.Phone,
            error = error
        )
        Text(
            "Le llega la llave de $banco (${lamina.q.llave}) para que le pague desde su banco.",
            color = grisTexto, fontSize = 14.sp
        )
    }
}
