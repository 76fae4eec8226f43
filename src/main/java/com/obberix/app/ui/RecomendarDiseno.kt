/*
 * Builds the referral screen: RecomendarD reads the account and plan from MainViewModel, picks the
 * customer code, and stacks scrolling cards for the reward, pending discounts, the code, the
 * referred people, the steps and extra notes. Taps flow upward through MutableState flags.
 * recomendarDTarjeta only raises `copiado` or `compartir`, CodigoRc's effects turn those into the
 * onCopiado or onWhatsApp callbacks, and the screen then opens a sheet chosen by the saveable
 * string `hoja`. Short notices live in `aviso` and clear themselves after a delay. Small helpers
 * turn a Recomendado's state and an ISO timestamp into Spanish text.
 */
package com.obberix.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.Recomendado
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Distribucion
import com.obberix.app.util.Formato
import com.obberix.app.util.WhatsApp
import com.obberix.app.viewmodel.MainViewModel
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

// Verde «ya pagó» / check.
internal val VerdeRc = Color(0xFF15803D)
/** Naranja para el código y el propio botón (marca), en fondo cremoso. */
private val NaranjaRc = Color(0xFFC2410C)

/**
 * Pantalla «Recomendar». Lee la sesión de MainViewModel y muestra: cuánto gana el Amigo,
 * sus descuentos pendientes, su código, qué les pasó a los recomendados y cómo funciona el proceso.
 */
@Composable
fun RecomendarD(viewModel: MainViewModel, onVolver: () -> Unit) {
    val context = LocalContext.current
    val plan = viewModel.miPlan
    val cuenta = viewModel.cuenta
    // Código del Amigo: el de la cuenta, con respaldo al de mi plan.
    val idCliente = cuenta?.idCliente ?: plan?.codigo
    // Screen-level copy flag, raised by CodigoRc through onCopiado and lowered 1.8 s later by the
    // effect below. The card keeps its own separate flag for the button label. Plain remember, so
    // this one is not restored after rotation.
    val copiado = remember { mutableStateOf(false) }
    // Hoja abierta: «recomendar» = compartir el código; «recordar» = WhatsApp prearmado para un recomendado.
    // Memorizados porque al rotar el celular se regenera la pantalla y sin esto la hoja y su texto se perderían.
    var hoja = rememberSaveable { mutableStateOf("") }
    // Holds whatever string RecomendadosRc hands to onRecordar. It is only read to build the
    // description of the «recordar» sheet.
    var celAmigo = rememberSaveable { mutableStateOf("") }
    // Lista de recomendados plegable.
    val recomendadosAbiertos = rememberSaveable { mutableStateOf(false) }
    // Null means no notice. Any text is drawn at the bottom by AvisoCortoD. Because the effect is
    // keyed on the value, writing a different text while one is showing cancels the old timer and
    // starts a fresh 2.8 s one.
    var aviso by remember { mutableStateOf<String?>(null) }

    // Keyed on the flag. Turning true waits 1.8 s and resets it, and the reset relaunches the
    // effect, which then does nothing.
    LaunchedEffect(copiado.value) { if (copiado.value) { delay(1800); copiado.value = false } }
    // Aviso corto: se oculta a los 2,8 s.
    LaunchedEffect(aviso) { if (aviso != null) { delay(2800); aviso = null } }

    // Al entrar: trae los recomendados y, si aún no hay plan, lo carga.
    LaunchedEffect(Unit) {
        viewModel.cargarRecomendados()
        // Reads viewModel.miPlan at the moment the effect runs, not the `plan` captured during
        // composition.
        if (viewModel.miPlan == null) viewModel.cargarPlan()
    }
    // System back uses the same onVolver callback as the header's back action.
    BackHandler(onBack = onVolver)

    // The Box lets the notice be stacked over the scrolling content, aligned to the bottom center.
    Box(Modifier.fillMaxSize().background(Diseno.fondo)) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla(titulo = "Recomendar", icono = IconosD.regalo, onVolver = onVolver)

            // weight(1f) gives this column only the height left under the header, so the header
            // stays put while the cards scroll.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, top = 14.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Sin código todavía: tarjeta de carga.
                if (idCliente == null) {
                    TarjetaRc { UiUtil.CargandoCuadro() }
                } else {
                    GanaRc()
                    // A missing plan turns into 0 pending, a null price and a 0 value.
                    // DescuentosRc returns early on any of these, so the card only appears once a
                    // plan with discounts is loaded.
                    DescuentosRc(plan?.descuentosPendientes ?: 0, plan?.precio, plan?.valorDescuento ?: 0L)
                    TarjetaRc(altura = 14.dp) {
                        CodigoRc(
                            idCliente = idCliente,
                            aviso = aviso,
                            context = context,
                            onWhatsApp = { hoja.value = "recomendar" },
                            onCopiado = { copiado.value = true },
                        )
                    }
                    // Sin sección si los recomendados no están disponibles.
                    if (!viewModel.recomendadosNoDisponible) {
                        // onTodos flips the saveable fold flag. onRecordar stores the received
                        // string first and then sets `hoja`, so the sheet reads the new value on
                        // the next recomposition.
                        RecomendadosRc(
                            model = viewModel,
                            todos = recomendadosAbiertos.value,
                            onTodos = { recomendadosAbiertos.value = !recomendadosAbiertos.value },
                            onRecordar = { celAmigo.value = it; hoja.value = "recordar" },
                        )
                    }
                    TituloSecRc("Así funciona")
                    TarjetaRc(abajo = 0.dp) { ComoFuncionaRc(idCliente) }
                    TituloSecRc("Bueno saber")
                    TarjetaRc { BuenoSaberRc() }
                }
            }
        }

        // Composed after the Column inside the same Box, so the notice is drawn on top of the
        // cards.
        aviso?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }

    // Both sheet messages embed idCliente, so no sheet is composed until a code exists, even if
    // `hoja` is already set.
    if (idCliente != null) {
        // `hoja` is a plain string key: «recomendar», «recordar», or "" for closed. Any other
        // value shows nothing, and each onCerrar closes the sheet by writing "".
        when (hoja.value) {
            // Compartir el código y el enlace.
            "recomendar" -> HojaCompartirMensaje(
                titulo = "Recomendar ObbeRix",
                desc = "Se envía el mensaje con su código y el enlace.",
                msg = WhatsApp.mensajeRecomendar(idCliente),
                placeholder = "Mensaje para recomendar",
                hintTel = "Celular de su amigo",
                onCerrar = { hoja.value = "" },
                onAviso = { aviso = it },
            )
            // Recordarle al recomendado que conecte su banco.
            "recordar" -> {
                // This text becomes the sheet's description. The message sent to the friend is the
                // fixed text below with idCliente inserted.
                val msg = "Un mensaje para ${celAmigo.value}: que conecte su banco y aproveche los días gratis."
                HojaCompartirMensaje(
                    titulo = "Recordarle por WhatsApp",
                    desc = msg,
                    msg = "¡Hola! ¿Ya probaste ObbeRix 🔊? Conecta tu banco en la app para que cada pago te lo diga en voz alta. Los primeros 15 días son gratis y tu registro ya quedó con mi código $idCliente. Si te enredas, en la app tocas «Necesito ayuda» y te acompañan.",
                    placeholder = "Mensaje para recordar",
                    hintTel = "Celular de su amigo",
                    onCerrar = { hoja.value = "" },
                    onAviso = { aviso = it },
                )
            }
        }
    }
}

/**
 * Icon used by the «no» entry of ESTADOS_RC below.
 */
private val IconoMenosRc = IconosD.deRuta("rc-menos", "M6 12h12", 3f)

// Estados de los recomendados, por clave.
internal val ESTADOS_RC = linkedMapOf(
    "prueba" to EstadoRc(Color(0xFFD97706), Color(0xFF92400E), IconosC.reloj, "EN PRUEBA GRATIS", "EN PRUEBA GRATIS"),
    "pago" to EstadoRc(VerdeRc, VerdeRc, IconosD.chuloGrueso, "YA PAGÓ", "YA PAGARON"),
    "no" to EstadoRc(Color(0xFF94A3B8), Color(0xFF475569), IconoMenosRc, "NO SIGUIÓ", "NO SIGUIERON"),
)

/** Tarjeta del código de recomendación (rediseño). */
@Composable
fun ColumnScope.recomendarDTarjeta(
    codigo: String,
    contexto: Context,
    copiado: MutableState<Boolean>,
    compartir: MutableState<Boolean>,
    estadoCopia: MutableState<Boolean>
) {
    // Tarjeta cremosa con borde punteado naranja.
    val shCodigo = RoundedCornerShape(16.dp)
    // Code row: the code fills the width on the left and the copy button sits on the right, both
    // centered vertically.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .clip(shCodigo)
                .background(Color(0xFFFFF7F2))
                .bordePunteado(Diseno.naranja, 16.dp)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the code column take all the width the button leaves, keeping the
        // button at its own size.
        Column(Modifier.weight(1f)) {
            Text("SU CÓDIGO", fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = NaranjaRc, letterSpacing = 0.6.sp)
            Text(codigo, fontSize = 28.sp, fontWeight = FontWeight.Black, color = NaranjaRc, letterSpacing = 1.sp)
        }

        // Remembered with contexto and codigo as keys, so recomposition reuses the same lambda. It
        // captures the state objects passed in, and CodigoRc passes the same object as both
        // copiado and estadoCopia.
        val onCopiarClick = remember(contexto, codigo) { { copiarClick(contexto, codigo, copiado, estadoCopia) } }
        // Botón "Copiar": mientras `copiado` está activo muestra "¡Copiado!" sobre fondo
        // verde; si no, botón naranja (marca). Texto blanco.
        Box(
            Modifier
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (copiado.value) VerdeRc else NaranjaRc)
                .clickable(onClick = onCopiarClick, role = Role.Button)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label and the background above both follow copiado.value. When used through
            // CodigoRc, «¡Copiado!» shows for about 1.8 s after a tap.
            Text(
                text = if (copiado.value) "¡Copiado!" else "Copiar",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }

    Row(
        modifier = Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(IconosD.info, null, tint = grisC, modifier = Modifier.padding(top = 2.dp).size(16.dp))
        Text(
            "Lleva los últimos 6 números de su cédula. Es su ID de cliente y no cambia.",
            color = grisC, fontSize = 15.sp, lineHeight = 21.sp
        )
    }

    // Botón principal: ancho completo, representativo ("Recomendar" + ícono compartir).
    val shRec = RoundedCornerShape(16.dp)
    // The click only raises `compartir`. CodigoRc's effect lowers it and calls onWhatsApp, which
    // opens the «recomendar» sheet.
    val onCompartirClick = remember(compartir) { { compartirClick(compartir) } }
    // sombraD comes before clip in the chain, so whatever it draws is not cut by the rounded clip.
    // clickable comes after clip, so the ripple stays inside the shape.
    Row(
        modifier =
            Modifier.padding(top = 16.dp).fillMaxWidth().heightIn(min = 60.dp).sombraD(8.dp, shRec, VerdeRc, 0.25f)
                .clip(shRec)
                .background(VerdeRc)
                .clickable(onClick = onCompartirClick, role = Role.Button),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(IconosD.compartir, null, tint = Color.White, modifier = Modifier.size(24.dp))
        Text("Recomendar", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

/** El código del Amigo en su tarjeta: copiarlo ([onCopiado]) o recomendarlo por WhatsApp. */
@Composable
fun ColumnScope.CodigoRc(idCliente: String, aviso: String?, context: Context, onWhatsApp: () -> Unit, onCopiado: () -> Unit) {
    // Both flags are owned here and handed to the card, which only writes them. For `copiado`, the
    // effect calls onCopiado once per rise to true, then resets it after 1.8 s so the label
    // returns to «Copiar».
    val copiado = remember { mutableStateOf(false) }
    val compartir = remember { mutableStateOf(false) }
    // Los botones de la tarjeta marcan el estado; aquí se le avisa a la pantalla.
    LaunchedEffect(copiado.value) { if (copiado.value) { onCopiado(); delay(1800); copiado.value = false } }
    // Resets `compartir` before calling onWhatsApp. If it stayed true, a second tap would write
    // true again, the effect key would not change, and the sheet would not reopen.
    LaunchedEffect(compartir.value) { if (compartir.value) { compartir.value = false; onWhatsApp() } }
    // The same `copiado` state fills both the copiado and estadoCopia parameters, so copiarClick
    // writes one state twice.
    recomendarDTarjeta(idCliente, context, copiado, compartir, copiado)
}

/** Copia el código y lo marca como copiado. */
private fun copiarClick(contexto: Context, codigo: String, copiado: MutableState<Boolean>, estadoCopia: MutableState<Boolean>) {
    // The typed getSystemService can return null. The ?. then skips the clipboard write, but the
    // flags below are still raised.
    contexto.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Código ObbeRix", codigo))
    copiado.value = true
    estadoCopia.value = true
}

/**
 * Only raises the flag. The reaction lives in CodigoRc's LaunchedEffect.
 */
private fun compartirClick(compartir: MutableState<Boolean>) {
    compartir.value = true
}

/**
 * Static reward banner with no inputs: a gradient strip, the «50 %» headline, and a note that two
 * payments in one month make that month free.
 */
@Composable
internal fun GanaRc() {
    val forma = RoundedCornerShape(22.dp)
    // The shadow is drawn before the clip, and the white background after it, so the gradient
    // strip follows the rounded top corners.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .sombraD(6.dp, forma, alpha = 0.1f)
                .clip(forma)
                .background(Color.White),
    ) {
        // Banda multicolor arriba.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .height(6.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color(0xFFE94E24),
                                Color(0xFFF59E0B),
                                Color(0xFF84CC16),
                                Color(0xFF15803D),
                            ),
                        ),
                    ),
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Por cada negocio que recomiende",
                color = Diseno.navy,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // Bottom alignment, plus the 7 dp bottom padding on the smaller text, sets it low
            // beside the 42 sp figure.
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "50 %",
                    color = VerdeRc,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 46.sp,
                )
                Text(
                    text = "de descuento",
                    color = Diseno.navy,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(bottom = 7.dp),
                )
            }
            Text(
                text = "en su siguiente mensualidad",
                color = Diseno.navy,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                modifier =
                    Modifier.padding(top = 14.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFFFFF4EE))
                        .border(1.dp, Color(0xFFFBD5C5), RoundedCornerShape(14.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Box(
                    modifier =
                        Modifier.size(34.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Diseno.naranja),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "2×",
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
                // weight(1f) lets the sentence wrap within the width left by the 34 dp «2×» badge.
                Text(
                    text =
                        conNegritas("Si dos pagan en el mismo mes, ese mes le sale **gratis**."),
                    modifier = Modifier.weight(1f),
                    color = NaranjaRc,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 21.sp,
                )
            }
        }
    }
}

// Card summarizing the pending 50 % discounts and their effect on the next charge
// (at most two are applied to the next month).
@Composable
internal fun DescuentosRc(pendientes: Int, precio: Long?, valor: Long) {
    // Draws nothing when there is no pending discount, no price, or a non-positive discount value.
    if (pendientes <= 0 || precio == null || valor <= 0) return
    // At most two discounts go to the next charge. For example, 3 pending with price 40000 and
    // value 20000 gives usados 2, quedan 1 and proximo 0, so the card shows «gratis» and says one
    // discount remains.
    val usados = minOf(pendientes, 2)
    val quedan = pendientes - usados
    // Int times Long yields Long. proximo goes negative when two discounts exceed the price, and
    // the <= 0 branch below treats that the same as a free month.
    val proximo = precio - usados * valor

    Row(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth()
            .clip(RoundedCornerShape(18.dp)).background(Color(0xFFF0FDF4))
            .border(2.dp, Color(0xFF86EFAC), RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ChuloCirculoAsis(size = 40.dp)
        Column(Modifier.weight(1f)) {
            Text(
                if (pendientes == 1) "Tiene 1 descuento del 50 %"
                else "Tiene $pendientes descuentos del 50 %",
                color = verdeTextoC, fontSize = 16.sp, fontWeight = FontWeight.Black
            )
            Text(
                when {
                    proximo <= 0 -> "Su próximo mes es gratis."
                    // Shows amounts only when Distribucion.muestraCobro is true. In «$${…}», the
                    // first $ is a literal peso sign and the second opens the template. With 1
                    // pending, price 40000 and value 20000, proximo is 20000.
                    Distribucion.muestraCobro ->
                        "Su próximo mes: $${Formato.pesos(proximo)} (en vez de $${Formato.pesos(precio)})."
                    else -> "Se descuenta de su próximo mes."
                },
                color = verdeTextoC, fontSize = 15.sp, lineHeight = 21.sp
            )
            // Only shown when discounts remain after the (at most two) applied to the next month.
            if (quedan > 0) {
                Text(
                    if (quedan == 1) "Le queda 1 descuento para el mes siguiente."
                    else "Le quedan $quedan descuentos para los meses siguientes.",
                    color = verdeC, fontSize = 15.sp, lineHeight = 21.sp
                )
            }
        }
    }
}

@Composable
private fun PasoRc(color: Color, n: Int, titulo: String, texto: String, ultimo: Boolean = false) {
    // One numbered step row. Every step except the one marked `ultimo` gets a bottom divider.
    Row(
        Modifier.fillMaxWidth()
            // Bottom divider line, except on the last step
            .then(if (ultimo) Modifier else Modifier.drawBehind {
                // drawBehind sits before padding in the chain, so its size is the whole row and
                // the 1 dp line spans the full width at the very bottom edge.
                drawLine(lineaC, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
            })
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Square badge showing the step number, tinted with the step's colour.
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(color),
            contentAlignment = Alignment.Center
        ) {
            Text(n.toString(), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
        Column(Modifier.weight(1f)) {
            Text(titulo, color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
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
    // The count in the title is 0 while loading or after an error, because the list is null then.
    TituloSecRc("Sus recomendados", lista?.size ?: 0)
    // Branch order matters: the error card only appears when no list is loaded. An already-loaded
    // list is still shown even if an error is set. A non-empty list goes to ListaRecomendadosRc
    // with the fold flag and callbacks.
    when {
        lista == null && error != null -> TarjetaRc {
            TextoSmall(error, color = Diseno.rojo)
            // Retrying calls the same loader the screen runs on entry.
            BotonOutline("Reintentar") { model.cargarRecomendados() }
        }
        // No list and no error is treated as still loading.
        lista == null -> Text("Cargando…", color = grisC, fontSize = 15.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp), textAlign = TextAlign.Center)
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
    // The first step embeds the customer's own code. The last step passes ultimo = true so it
    // draws no divider.
    PasoRc(Diseno.azul, 1, "Comparta su código", "Mándelo por WhatsApp con el botón de arriba: es **$idCliente**.")
    PasoRc(Diseno.naranja, 2, "Su amigo se registra", "Crea su cuenta en ObbeRix con **su código** y prueba gratis.")
    PasoRc(VerdeRc, 3, "Usted gana", "Cuando paga su primer mes, usted tiene **50 % de descuento** en su siguiente mensualidad.", ultimo = true)
}

/** Texto de estado en lenguaje claro para el recomendador. */
internal fun estadoTexto(x: Recomendado): String = when (x.estado) {
    "pago" -> "Ya pagó — usted ganó 50 % de descuento"
    "prueba" -> if (x.sinEmpezar) {
        "Se registró — su prueba gratis empieza con su primer pago"
    } else {
        // A missing dias counts as 0 and reads «0 días». Only exactly 1 uses the singular. Any
        // estado other than «pago» or «prueba» falls through to «No siguió».
        val d = x.dias ?: 0
        "En prueba gratis — le quedan ${if (d == 1) "1 día" else "$d días"}"
    }
    else -> "No siguió"
}

/** Fecha larga en español ("día de mes de año") a partir de una marca de tiempo ISO, en hora de Colombia. */
internal fun fechaRegistroRc(iso: String): String {
    // Converts the instant to Bogotá local time (UTC−5) before taking the date, so a timestamp
    // just after UTC midnight lands on the previous day. Any string Instant.parse rejects, or any
    // other failure, ends in the catch and returns "".
    return try {
        val d = Instant.parse(iso).atZone(ZoneId.of("America/Bogota")).toLocalDate()
        // monthValue runs from 1 to 12, hence the −1 to index this list.
        val meses = listOf(
            "enero", "febrero", "marzo", "abril", "mayo", "junio",
            "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre",
        )
        "${d.dayOfMonth} de ${meses[d.monthValue - 1]} de ${d.year}"
    } catch (_: Throwable) {
        ""
    }
}

// Borde de color según el estado, a lo alto del elemento.
internal fun drawEstadoBorder(e: EstadoRc, drawBehind: DrawScope) {
    // drawRect's default top-left is the origin, so this paints a 5 dp strip down the left edge,
    // as tall as the drawing area, in the state's colour.
    drawBehind.drawRect(
        color = e.color,
        size = Size(with(drawBehind) { 5.dp.toPx() }, drawBehind.size.height),
    )
}

/**
 * Writes c into the given state, which triggers recomposition of its readers.
 */
private fun setTextState(states: MutableState<String>, c: String) {
    states.value = c
}

private fun setTextState2(states: MutableState<String>, c: String) {
    states.value = c
}

private fun setTextState3(states: MutableState<String>, c: String) {
    states.value = c
}

/**
 * Calls the callback with the recommended person's `negocio` field.
 */
private fun invokeNegocio(x: (String) -> Unit, n: Recomendado) {
    x(n.negocio)
}
