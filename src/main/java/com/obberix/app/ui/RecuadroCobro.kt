/*
 * Draws the billing box on the main screen from a Cobro. It picks a colour set, title and body in
 * a fixed order: a reported payment first, then expired, last day and days left. While no payment
 * has been reported, the box shows a plan button (only when onPlan is given) and a "Ya pagué"
 * button. That button opens a confirmation dialog that calls viewModel.yaPague and shows the
 * returned message as a Toast. On the last day, VentanaUltimoDia also shows a one-time dialog per
 * expiry date, remembered in SharedPreferences.
 */
package com.obberix.app.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.Cobro
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel

/** Colores del recuadro según urgencia. */
private val AMARILLO = ColoresCobro(Color(0xFFFFF4DC), Color(0xFF7A4C0E), Color(0xFFF0B54A))
private val ROJO = ColoresCobro(Color(0xFFFDE8E6), Color(0xFF8F1F14), Color(0xFFE2685B))
/**
 * VENCIDO.fondo is reused by BotonCobro as the text colour of the filled button, so expired boxes
 * get a white button lettered in the box colour.
 */
private val VENCIDO = ColoresCobro(Color(0xFFC0392B), Color.White, null)
private val AZUL = ColoresCobro(Color(0xFFE6F0FA), Color(0xFF0D4A80), Color(0xFF8DB9E3))

/**
 * Recuadro de cobro de ObbeRix en la pantalla principal.
 *
 * Cuatro estados, según los días que le quedan y lo que ya marcó:
 *  - pocos días: recordatorio claro
 *  - hoy es el último día
 *  - ya venció: avisos suspendidos
 *  - ya pagué, esperando confirmación
 */
@Composable
fun RecuadroCobro(viewModel: MainViewModel, c: Cobro, onPlan: (() -> Unit)?) {
    // The payment phrase is chosen only by valor: any value above zero asks for a transfer of that
    // amount, and zero or below asks the owner to write instead.
    val pagarOEscribir = when {
        c.valor > 0 -> "pague \$${Formato.pesos(c.valor)} a la llave Bre-B de ObbeRix"
        else -> "escríbale a ObbeRix: con sus descuentos por recomendar, su próximo mes no tiene costo"
    }
    // Branch order matters: yaPague is checked before the day count, so an owner who reported
    // payment gets the AZUL box even when diasRestantes is negative. With diasRestantes -3 and
    // yaPague set, the body then depends on enGracia.
    val (colores, titulo, cuerpo) = when {
        // El dueño ya marcó que pagó y queda esperando confirmación.
        c.yaPague != null -> Triple(
            AZUL,
            "Recibimos su aviso de pago de \$${Formato.pesos(c.yaPague.valor)}.",
            "ObbeRix lo confirma en el día. " +
                if (c.diasRestantes >= 0) "Mientras tanto sus avisos siguen sonando."
                else if (c.enGracia) "Sus avisos siguen sonando hasta el " +
                    "${Formato.dia(c.graciaHasta) ?: ""} mientras ObbeRix lo confirma."
                else "Cuando ObbeRix lo confirme, sus avisos vuelven a sonar.",
        )
        // Formato.dia may return null; the elvis fallback keeps the sentence from printing "null".
        c.diasRestantes < 0 -> Triple(
            VENCIDO,
            (if (c.prueba) "Su prueba gratis terminó." else "Su servicio venció.") +
                " Avisos suspendidos desde el ${Formato.dia(c.vence, 1) ?: ""}.",
            "Los pagos se siguen guardando. Para que vuelvan a sonar, $pagarOEscribir.",
        )
        // Exactly zero gives ROJO and also lets VentanaUltimoDia show its dialog. Any positive
        // count falls to AMARILLO: 1 reads "queda 1 día" and 5 reads "quedan 5 días".
        c.diasRestantes == 0 -> Triple(
            ROJO,
            "Hoy es el último día de su ${if (c.prueba) "prueba gratis" else "servicio"}.",
            "Desde mañana sus avisos dejan de sonar. Para seguir, $pagarOEscribir.",
        )
        else -> Triple(
            AMARILLO,
            "Su ${if (c.prueba) "prueba gratis termina" else "servicio vence"} el " +
                "${Formato.dia(c.vence) ?: ""} · ${if (c.diasRestantes == 1) "queda 1 día" else "quedan ${c.diasRestantes} días"}.",
            "Para que sus avisos sigan sonando, $pagarOEscribir.",
        )
    }
    Spacer(Modifier.height(8.dp))
    // Clip comes before background so the fill follows the rounded corners. The border is added
    // only when borde is non-null. Padding comes last so the text sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colores.fondo)
            .then(
                if (colores.borde != null) {
                    Modifier.border(2.dp, colores.borde, RoundedCornerShape(14.dp))
                } else Modifier
            )
            .padding(14.dp)
            // TalkBack anuncia los cambios del estado de la cuenta.
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text(titulo, color = colores.texto, fontSize = 18.sp, fontWeight = FontWeight.Black)
        Text(cuerpo, color = colores.texto, fontSize = 16.sp, modifier = Modifier.padding(top = 2.dp))
        // Once yaPague is set the box shows only text, so the payment cannot be reported again
        // from here.
        if (c.yaPague == null) {
            Spacer(Modifier.height(10.dp))
            // FlowRow, no fila fija: en pantallas angostas o con fuentes grandes
            // los botones bajan de línea.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Inside this block yaPague is null, so this is true only in the diasRestantes < 0
                // branch.
                val vencidoRecuadro = colores == VENCIDO
                // A null onPlan hides only the plan button; "Ya pagué" is always offered.
                if (onPlan != null) {
                    BotonCobro(
                        texto = "Ver cómo pagar",
                        lleno = true,
                        vencido = vencidoRecuadro,
                        onClick = onPlan,
                    )
                }
                BotonYaPagueCobro(viewModel, c, vencidoRecuadro)
            }
        }
    }
    // Aviso del último día, una vez por fecha de vencimiento.
    VentanaUltimoDia(c, onPlan)
}

@Composable
private fun BotonCobro(texto: String, lleno: Boolean, vencido: Boolean, onClick: () -> Unit) {
    // Two flags give four styles. Filled and expired gives a white fill with VENCIDO.fondo
    // letters. Outlined and expired gives a transparent fill with white letters and border. Filled
    // alone gives dark blue with white letters, and outlined alone is the reverse.
    val (fondo, letras) = when {
        vencido && lleno -> Color.White to VENCIDO.fondo
        vencido -> Color.Transparent to Color.White
        lleno -> obberixAzulOscuro to Color.White
        else -> Color.White to obberixAzulOscuro
    }
    // minHeight 48.dp keeps a usable touch target. clickable sits before padding, so the whole
    // padded area responds to taps.
    Text(
        text = texto,
        modifier = Modifier
            .sizeIn(minHeight = 48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(fondo)
            .then(
                if (!lleno) Modifier.border(
                    2.dp,
                    if (vencido) Color.White else obberixAzulOscuro,
                    RoundedCornerShape(10.dp),
                ) else Modifier
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        color = letras,
        fontSize = 16.sp,
        fontWeight = FontWeight.Black,
        textAlign = TextAlign.Center,
    )
}

/** "Ya pagué": pide confirmación y avisa el pago a ObbeRix. */
@Composable
private fun BotonYaPagueCobro(viewModel: MainViewModel, cobro: Cobro, vencido: Boolean) {
    // The context is read during composition because the yaPague callback runs later, outside
    // composition, where LocalContext cannot be read.
    val ctx = LocalContext.current
    var confirmar by remember { mutableStateOf(false) }
    // While enviandoPlan is true, the label changes and taps are ignored, so no second dialog or
    // send starts during a pending request.
    BotonCobro(
        texto = if (viewModel.enviandoPlan) "Un momento…" else "Ya pagué",
        lleno = false,
        vencido = vencido,
        onClick = { if (!viewModel.enviandoPlan) confirmar = true },
    )
    // The confirm button closes the dialog before calling yaPague, so a slow request does not
    // leave the dialog open. The callback turns the returned message into a long Toast.
    if (confirmar) {
        AlertDialog(
            onDismissRequest = { confirmar = false },
            containerColor = Color.White,
            title = { Text("¿Ya pagó?") },
            text = {
                Text(
                    "Confirme que ya transfirió \$${Formato.pesos(cobro.valor)} a la llave Bre-B " +
                        "${cobro.llave} de ObbeRix. Le avisamos a ObbeRix para que lo confirme; " +
                        "mientras tanto sus avisos no se cortan.",
                    fontSize = 17.sp,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmar = false
                    viewModel.yaPague { msg -> Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show() }
                }) { Text("Sí, ya transferí", fontSize = 17.sp) }
            },
            dismissButton = {
                TextButton(onClick = { confirmar = false }) { Text("Todavía no", fontSize = 17.sp) }
            },
        )
    }
}

/** Aviso al abrir la app el último día de servicio; se muestra una sola vez por
 *  fecha de vencimiento. */
@Composable
private fun VentanaUltimoDia(cobro: Cobro, onPlan: (() -> Unit)?) {
    // This early return sits before any remember or effect, so the dialog exists only on day zero
    // with no reported payment.
    if (cobro.diasRestantes != 0 || cobro.yaPague != null) return
    val ctx = LocalContext.current
    // At most the first 10 characters of vence form the key. A null vence gives the key
    // "ultimo-dia-".
    val dia = (cobro.vence ?: "").take(10)
    val llave = "ultimo-dia-$dia"
    // Keyed on llave, so a new expiry date starts again from hidden.
    val mostrar = remember(llave) { mutableStateOf(false) }
    // The effect runs once per llave. The flag is written before showing, so the dialog appears
    // only once per key, even if the app closes while it is open.
    LaunchedEffect(llave) {
        val prefs = ctx.getSharedPreferences("obberix_avisos_ui", android.content.Context.MODE_PRIVATE)
        if (!prefs.getBoolean(llave, false)) {
            prefs.edit().putBoolean(llave, true).apply()
            mostrar.value = true
        }
    }
    // Dismissing only hides the dialog; the stored flag stays, so it does not return for the same
    // date.
    if (mostrar.value) {
        AlertDialog(
            onDismissRequest = { mostrar.value = false },
            containerColor = Color.White,
            title = { Text("Hoy es el último día de su ${if (cobro.estado == "prueba") "prueba gratis" else "servicio"}") },
            text = {
                Text(
                    "Desde mañana sus avisos dejan de sonar. " +
                        if (cobro.valor > 0) "Pague \$${Formato.pesos(cobro.valor)} a la llave Bre-B de ObbeRix y siga recibiéndolos."
                        else "Escríbale a ObbeRix para renovar.",
                    fontSize = 17.sp,
                )
            },
            confirmButton = {
                if (onPlan != null) TextButton(onClick = { mostrar.value = false; onPlan() }) {
                    // This button appears only when onPlan exists. It closes the dialog, then runs
                    // onPlan.
                    Text("Cómo pagar", fontSize = 17.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { mostrar.value = false }) { Text("Después", fontSize = 17.sp) }
            },
        )
    }
}
