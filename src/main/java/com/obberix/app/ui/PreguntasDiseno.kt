/*
 * Builds the frequently-asked-questions screen. A fixed list of topics, each holding
 * question/answer pairs, is filtered by a search box and shown as cards whose questions expand one
 * at a time. PreguntasD keeps the typed text and the open question's id as saveable state, calls
 * buscarPreguntas on every recomposition, and hands each matching topic to TemaPqD, which reports
 * taps back through onTocar. Matching ignores accents and case through sinTildesPq, and anyone who
 * is not the owner only sees topics flagged for sellers. Below the results a contact card offers
 * WhatsApp and, for the owner only, a new-request button; its wording changes when nothing
 * matched.
 */
package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.ui.theme.figtree
import com.obberix.app.util.Distribucion
import com.obberix.app.util.WhatsApp
import com.obberix.app.viewmodel.MainViewModel
import java.text.Normalizer

/**
 * Preguntas frecuentes, en este orden: los avisos → mi plata → mi celular →
 * mi plan y pagos → mi cuenta.
 *
 * El vendedor ve solo "Los avisos" y "Mi celular"; los demás temas son del
 * dueño.
 */

/** Un tema con sus preguntas. */
private class TemaPq(
    val k: String,
    val nombre: String,
    val color: Color,
    val icono: ImageVector,
    /** false → solo lo ve el dueño. */
    val vendedor: Boolean,
    /** (pregunta, respuesta). */
    val preguntas: List<Pair<String, String>>,
)

/**
 * Topics are shown in the order of this list. Each k must be unique, because PreguntasD looks
 * topics up by it with first and builds question ids from it. The list is built once, when this
 * file's top-level values are initialized, so Distribucion.muestraCobro is read at that moment and
 * later changes to it do not add or remove entries.
 */
private val TEMAS_PQ = listOf(
    TemaPq(
        k = "avisos",
        nombre = "Los avisos",
        color = Color(0xFFD97706),
        icono = IconosD.bocina,
        vendedor = true,
        preguntas = listOf(
            "¿Por qué no sonó un pago?" to
                "Revise que el volumen esté alto, que la app no esté " +
                "\u201cEn silencio\u201d y que en Ajustes todo esté en verde. Si " +
                "todo está bien, puede que Nequi no haya enviado el aviso. " +
                "Ante la duda, revise el pago en su app de Nequi.",
            "¿El aviso de ObbeRix confirma que el pago entró?" to
                "No. ObbeRix repite el aviso que envía Nequi; no es una " +
                "confirmación del banco. En montos altos, revise siempre en " +
                "su app de Nequi antes de entregar el producto.",
            "¿Por qué a veces el aviso llega tarde?" to
                "Depende de que Nequi o el banco envíen el aviso a tiempo. " +
                "Los avisos por correo (Bancolombia, BBVA o Nequi por correo) " +
                "pueden tardar un poco más que los de Nequi por número.",
            "¿Puedo cambiar cómo suena?" to
                "Sí, en Ajustes → Personalizar: \u201cCon voz\u201d, \u201cSolo el " +
                "sonido\u201d o \u201cEn silencio\u201d; el sonido del pago " +
                "(hay 13 para escoger), la voz (la del teléfono o una de las " +
                "5 de ObbeRix) y la velocidad: lenta, normal o rápida. El " +
                "cambio es solo para ese celular.",
        ),
    ),
    TemaPq(
        k = "plata",
        nombre = "Mi plata",
        color = Color(0xFF15803D),
        icono = IconosD.candado,
        vendedor = false,
        preguntas = listOf(
            "¿ObbeRix puede ver o mover mi plata?" to
                "No. La plata llega directo a su cuenta del banco. " +
                "ObbeRix solo recibe el aviso de que le pagaron, para " +
                "anunciarlo. No es un banco ni maneja dinero.",
            "¿Mis clientes pueden pagarme desde cualquier banco?" to
                "Sí, con su llave o su QR Bre-B, desde cualquier banco que " +
                "tenga Bre-B. ObbeRix le avisa cuando el pago llega a la " +
                "cuenta que usted conectó.",
        ),
    ),
    TemaPq(
        k = "cel",
        nombre = "Mi celular",
        color = Color(0xFFBE185D),
        icono = IconosD.celular,
        vendedor = true,
        preguntas = listOf(
            "¿Puedo usar ObbeRix en varios celulares?" to buildString {
                // The plan counts are plain text here. The sentence about adding phones is
                // appended only when Distribucion.muestraCobro is true at the time the list is
                // built.
                append("Sí, según su plan: Básico 1, Equipo 3 y Total 6. Un ")
                append("navegador del dueño no cuenta.")
                if (Distribucion.muestraCobro) {
                    append(" Si necesita más, puede agregar celulares o ")
                    append("subir de plan en \u201cMi plan\u201d.")
                }
            },
            "¿Funciona en iPhone?" to
                "Sí, por la página web. En iPhone solo suena mientras la " +
                "página está abierta en la pantalla.",
            "¿Cómo le doy acceso a un vendedor?" to
                "En Mi negocio → Vendedores, cree su llave y envíesela por " +
                "WhatsApp. Usted decide hasta cuándo y en qué negocios. " +
                "Puede quitarle el acceso cuando quiera.",
        ),
    ),
    TemaPq(
        k = "plan",
        nombre = "Mi plan y pagos",
        color = Color(0xFFC2410C),
        icono = IconosD.tarjeta,
        vendedor = false,
        preguntas = buildList {
            // buildList keeps the order in which add runs. With Distribucion.muestraCobro false,
            // this topic holds only the trial, late-payment and cancel questions, in that order.
            if (Distribucion.muestraCobro) add(
                "¿Cuánto cuesta?" to
                    "Básico $14.900, Equipo $24.900 y Total $39.900 al mes. " +
                    "Cada banco adicional en un negocio: $5.000. Los precios " +
                    "ya incluyen todo: no tienen IVA ni costo de instalación.",
            )
            add(
                "¿Cómo funciona la prueba gratis?" to
                    "Son 15 días gratis, una sola vez. Empieza con el primer " +
                    "pago que ObbeRix le avisa, así no pierde días mientras " +
                    "configura. Al terminar no se cobra nada solo.",
            )
            if (Distribucion.muestraCobro) add(
                "¿Cómo pago mi plan?" to
                    "En \u201cMi plan\u201d, transfiera por Bre-B a la llave " +
                    "de ObbeRix que aparece ahí y envíe el comprobante por " +
                    "WhatsApp. Pague solo a esa llave: ObbeRix nunca le " +
                    "pedirá pagar a otra cuenta.",
            )
            add(
                "¿Qué pasa si no pago a tiempo?" to
                    "Los avisos se apagan a las 11:59 p. m. del día de corte. " +
                    "Vuelven apenas ObbeRix registre su pago. Los pagos " +
                    "que llegaron mientras estaba apagado aparecen en el " +
                    "historial, sin sonar.",
            )
            if (Distribucion.muestraCobro) add(
                "¿Puedo cambiar de plan?" to
                    "Sí, cuando quiera, en \u201cMi plan\u201d. Si sube, el " +
                    "cambio es de inmediato. Si baja, rige cuando termine el " +
                    "mes que ya pagó.",
            )
            add(
                "¿Cómo cancelo?" to
                    "Escríbanos por WhatsApp. Quite también el número de " +
                    "ObbeRix de su Nequi Negocios.",
            )
        },
    ),
    TemaPq(
        k = "cuenta",
        nombre = "Mi cuenta",
        color = Color(0xFF0E7490),
        icono = IconosD.persona,
        vendedor = false,
        preguntas = listOf(
            "Olvidé mi contraseña" to
                "En la pantalla de entrar, toque \u201cOlvidé mi " +
                "contraseña\u201d. ObbeRix lo contactará al celular " +
                "registrado para comprobar que es usted y le dará un código.",
            "¿Cómo cambio mi celular o mi correo?" to
                "El correo lo corrige usted mismo en Mi perfil. El celular " +
                "registrado, por seguridad, lo cambia ObbeRix después de " +
                "comprobar que es usted: pídalo en Mi perfil y le escribimos " +
                "por WhatsApp.",
        ),
    ),
)

/**
 * Icon built by IconosD.deRuta, shown at the left of the search field in BuscadorPq.
 */
private val IconoLupaPq = IconosD.deRuta(
    "pq-lupa",
    "M17 10.5a6.5 6.5 0 1 1-13 0a6.5 6.5 0 1 1 13 0z M15.5 15.5 21 21",
    2.6f,
)

/**
 * Icon built the same way, shown in the no-results card.
 */
private val IconoLupaNadaPq = IconosD.deRuta(
    "pq-lupanada",
    "M17 10.5a6.5 6.5 0 1 1-13 0a6.5 6.5 0 1 1 13 0z M15.5 15.5 21 21M8 10.5h5",
    2.4f,
)

/**
 * NFD splits each accented letter into its base letter plus a combining mark, the regex deletes
 * the marks in the U+0300–U+036F block, and the result is lowercased. So "¿Cómo?" becomes "¿como?"
 * and "Ñ" becomes "n". Both the query and the searched text pass through this, so they compare on
 * the same footing.
 */
private fun sinTildesPq(t: String) =
    Normalizer.normalize(t, Normalizer.Form.NFD)
        .replace(Regex("[\\u0300-\\u036f]"), "")
        .lowercase()

/**
 * Qué temas y preguntas cumplen [busca]: cada palabra de lo escrito tiene que
 * estar en la pregunta, su respuesta o el tema, sin importar tildes ni
 * mayúsculas. Con [vendedor] solo cuenta los temas del vendedor. Devuelve solo
 * los temas con algún hallazgo.
 */
internal fun buscarPreguntas(
    busca: String,
    vendedor: Boolean,
): List<Pair<String, List<Pair<String, String>>>> {
    // Splits the cleaned query on runs of whitespace. The filter drops the single empty piece that
    // split yields for a blank query, so "   " gives no words at all.
    val pals = sinTildesPq(busca.trim()).split("\\s+".toRegex())
        .filter { it.isNotEmpty() }
    // Owners (vendedor false) keep every topic, and sellers keep only topics with vendedor true.
    // Topic order from TEMAS_PQ is preserved.
    return TEMAS_PQ.filter { !vendedor || it.vendedor }
        .map { tema ->
            val preguntas = tema.preguntas.filter { (pq, ans) ->
                val mezcla = sinTildesPq("$pq $ans ${tema.nombre}")
                // Each word only has to appear as a substring, so partial words count: "pag"
                // matches "pago". With no words, all returns true and every question passes, which
                // is how a blank search lists everything. Because the topic name is part of the
                // text, typing "plata" matches every question of Mi plata.
                pals.all { it in mezcla }
            }
            // Returns the topic key rather than the topic itself; PreguntasD maps it back with
            // TEMAS_PQ.first.
            tema.k to preguntas
        }
        .filter { it.second.isNotEmpty() }
}

/**
 * Builds the whole FAQ screen for the current user. onVolver, when given, goes both to the header
 * and to BackHandler. onNuevaSolicitud is used only when the user is the owner.
 */
@Composable
fun PreguntasD(
    viewModel: MainViewModel,
    onNuevaSolicitud: (() -> Unit)? = null,
    onVolver: (() -> Unit)?,
) {
    val context = LocalContext.current
    // Anyone who is not the owner is treated as a seller, which narrows the topics buscarPreguntas
    // returns.
    val vendedor = !viewModel.esDueno
    /** Lo que se escribe arriba; "" sin búsqueda. */
    var busca by rememberSaveable { mutableStateOf("") }
    /** La pregunta abierta, "tema-pregunta" de la última tocada. */
    var abierta by rememberSaveable { mutableStateOf("") }
    // BackHandler is registered only when there is a callback; otherwise back presses are not
    // intercepted here.
    if (onVolver != null) {
        BackHandler(onBack = onVolver)
    }

    // isBlank treats a query of only spaces as no search, in line with buscarPreguntas, which
    // returns every topic for it. The results heading and the no-results card both depend on this
    // flag.
    val sinBusca = busca.isBlank()
    // Recomputed on each recomposition, which is how typing updates the list without separate
    // result state.
    val encontrado = buscarPreguntas(busca, vendedor)
    // With the query "iphone", only "¿Funciona en iPhone?" matches, so total is 1. unica then
    // becomes "cel-¿Funciona en iPhone?", and that answer shows open without a tap.
    val total = encontrado.sumOf { it.second.size }
    // Con un solo hallazgo va abierto de entrada.
    val unica = if (sinBusca || total != 1) "" else
        "${encontrado[0].first}-${encontrado[0].second[0].first}"
    // The lambda is remembered per context and viewModel, so the same instance reaches both
    // WhatsApp buttons across recompositions. viewModel.nombrePunto is read when the button is
    // tapped, not when the lambda is created.
    val ayuda = remember(context, viewModel) { { WhatsApp.ayuda(context, viewModel.nombrePunto) } }
    // Only the owner gets the new-request action. For sellers nueva is null, which hides that
    // button and switches both cards to the WhatsApp-only wording.
    val nueva = if (viewModel.esDueno) onNuevaSolicitud else null

    Column(Modifier.fillMaxSize().background(Diseno.fondo)) {
        // The search field sits under the header title. Each change of text also clears abierta,
        // so a question opened for an earlier query does not stay open, and a new single match can
        // open on its own.
        EncabezadoPantalla(
            titulo = "Preguntas frecuentes",
            icono = IconosC.pregunta,
            onVolver = onVolver,
            compacto = true,
            color = Color(0xFF16A34A),
            abajoTitulo = {
                BuscadorPq(valor = busca, onCambio = { busca = it; abierta = "" })
                Spacer6()
            },
        )
        // weight(1f) gives the scrolling area all the height left under the header, so the header
        // stays in place while the list scrolls.
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (!sinBusca && total > 0) {
                // Shown only with an active search and at least one hit. A total of 1 gives "1
                // respuesta" and 3 gives "3 respuestas", followed by the trimmed query in quotes.
                Text(
                    "${if (total == 1) "1 respuesta" else "$total respuestas"}" +
                        " para \u201c${busca.trim()}\u201d",
                    color = grisC, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
            for ((k, preguntas) in encontrado) {
                // This lookup always finds a topic, since every key in encontrado came from
                // TEMAS_PQ.
                val tema = TEMAS_PQ.first { it.k == k }
                // onTocar gets the tapped id and whether it was showing open. Opening stores the
                // id, which closes any other question. Closing normally stores "", but for the
                // lone automatic match that would reopen it through unica, so "-id" is stored to
                // mark it closed. A further tap stores id and opens it again.
                TemaPqD(
                    t = tema,
                    preguntas = preguntas,
                    abierta = abierta,
                    unica = unica,
                    onTocar = { id, estaba -> abierta = if (estaba) { if (id == unica) "-$id" else "" } else id },
                )
            }
            // The no-results card appears only for a non-blank search with zero hits. In every
            // other case, including no search at all, the dark contact card in the else branch is
            // shown.
            if (!sinBusca && total == 0) {
                Column(
                    Modifier.fillMaxWidth()
                        .sombraD(6.dp, RoundedCornerShape(22.dp), alpha = 0.10f)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White)
                        .padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)).background(Sx.azulClaro),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(IconoLupaNadaPq, null, Modifier.size(30.dp), tint = Diseno.azul)
                    }
                    Text(
                        "No encontramos eso",
                        Modifier.padding(top = 12.dp),
                        color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black,
                    )
                    // The wording points to the new-request button when the owner has it, and
                    // otherwise only to WhatsApp.
                    Text(
                        if (nueva != null) "Pruebe con otras palabras o cuéntenos qué " +
                            "necesita." else "Pruebe con otras palabras o escríbanos por " +
                            "WhatsApp.",
                        Modifier.padding(top = 4.dp),
                        color = gris2C, fontSize = 15.sp, lineHeight = 21.sp, textAlign = TextAlign.Center,
                    )
                    if (nueva != null) {
                        Box(Modifier.padding(top = 16.dp), contentAlignment = Alignment.TopStart) {
                            BotonPrincipal("Nueva solicitud", icono = IconosD.mas, onClick = nueva)
                        }
                    }
                    // The top gap is smaller when the new-request button sits above, and larger
                    // when this is the first button under the text.
                    Box(Modifier.padding(top = if (nueva != null) 10.dp else 16.dp), contentAlignment = Alignment.TopStart) {
                        BotonWhatsAppPq(onClick = ayuda)
                    }
                }
            } else {
                // Contact card shown under the results, and also when nothing was typed.
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Diseno.navy).padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("¿No encontró su respuesta?", color = Color.White,
                        fontSize = 19.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
                    Text(
                        if (nueva != null) "Cuéntenos qué necesita. Le respondemos en " +
                            "horario de atención." else "Escríbanos por WhatsApp. Le " +
                            "respondemos en horario de atención.",
                        Modifier.padding(top = 4.dp), color = Diseno.sobreNavy,
                        fontSize = 15.sp, lineHeight = 21.sp, textAlign = TextAlign.Center,
                    )
                    if (nueva != null) {
                        Box(Modifier.padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
                            BotonPrincipal("Nueva solicitud", icono = IconosD.mas, onClick = nueva)
                        }
                    }
                    // Same spacing rule as in the no-results card, with 14 dp instead of 16 dp as
                    // the first-button gap.
                    Box(Modifier.padding(top = if (nueva != null) 10.dp else 14.dp), contentAlignment = Alignment.TopStart) {
                        BotonWhatsAppPq(onClick = ayuda)
                    }
                }
            }
        }
    }
}

@Composable
private fun Spacer6() {
    // Fixed 6 dp gap under the search field inside the header.
    Box(Modifier.height(6.dp))
}

/**
 * The search field is drawn with BasicTextField, so the hint, magnifier and clear button are laid
 * out here by hand. It holds no text of its own and reports every edit through onCambio.
 */
@Composable
private fun BuscadorPq(valor: String, onCambio: (String) -> Unit) {
    // Remembered so the field keeps the same interaction source across recompositions.
    val fuente = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .clip(RoundedCornerShape(14.dp)).background(Color.White)
            .padding(start = 14.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(IconoLupaPq, null, Modifier.size(22.dp), tint = Diseno.azul)
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint is drawn in the same Box behind the field, and only while valor is empty,
            // since BasicTextField shows no placeholder on its own.
            if (valor.isEmpty()) {
                Text("¿Qué necesita saber?", color = Sx.pista, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // ImeAction.Search only sets the keyboard's action key. No keyboard action handler is
            // given, and results already update on every keystroke.
            BasicTextField(
                value = valor, onValueChange = onCambio,
                modifier = Modifier.fillMaxWidth().semantics {
                    // The visible hint disappears once text is typed, so the field carries the
                    // same words as its accessibility description.
                    contentDescription = "¿Qué necesita saber?"
                },
                textStyle = TextStyle(
                    color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = figtree,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                singleLine = true, interactionSource = fuente,
                cursorBrush = SolidColor(Diseno.azul),
            )
        }
        // The clear button appears only when there is text. Tapping it sends "" through onCambio,
        // which in PreguntasD also clears the open question.
        if (valor.isNotEmpty()) {
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(Color(0xFFE6ECF1))
                    .clickable(role = Role.Button, onClickLabel = "Borrar búsqueda") { onCambio("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(IconosC.xChica, "Borrar búsqueda", Modifier.size(14.dp), tint = gris2C)
            }
        }
    }
}

/**
 * Un tema con sus preguntas. Las respuestas llevan un bisel azul sobre el
 * fondo.
 */
@Composable
private fun TemaPqD(
    t: TemaPq,
    preguntas: List<Pair<String, String>>,
    abierta: String,
    unica: String,
    onTocar: (id: String, estaba: Boolean) -> Unit,
) {
    // One shape is reused for the shadow and the clip, so both follow the same rounded corners.
    val forma = RoundedCornerShape(20.dp)
    // The 4 dp colour bar is drawn after the clip, so the rounded corners cut it too. padding(top
    // = 4.dp) keeps the header row from overlapping the bar.
    Column(
        Modifier.fillMaxWidth()
            .sombraD(6.dp, forma, alpha = 0.10f)
            .clip(forma)
            .background(Color.White)
            // La barrita del color del tema, en el borde de arriba.
            .drawBehind { drawRect(t.color, size = Size(size.width, 4.dp.toPx())) }
            .padding(top = 4.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(t.color),
                contentAlignment = Alignment.Center,
            ) {
                Icon(t.icono, null, Modifier.size(20.dp), tint = Color.White)
            }
            Text(
                t.nombre,
                color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black,
            )
        }
        // Un filete arriba de cada pregunta.
        for ((pq, ans) in preguntas) {
            // Question ids join the topic key and the question text, e.g. "plata-¿ObbeRix puede
            // ver o mover mi plata?". They must match the format PreguntasD uses for unica. Two
            // identical questions in one topic would share an id and open together.
            val id = "${t.k}-$pq"
            // A question is open when it is the stored one, or when it is the lone search match
            // and has not been closed with the "-id" marker. Example: with unica "cel-X", abierta
            // "" gives open and abierta "-cel-X" gives closed.
            val estaOpen = abierta == id || (unica == id && abierta != "-$id")
            // A 1 dp line across the top separates each question from the one above or from the
            // topic header. animateContentSize animates the height change when the answer appears
            // or hides.
            Column(
                Modifier.fillMaxWidth()
                    .drawBehind {
                        drawLine(
                            color = lineaC, start = Offset(0f, 0f),
                            end = Offset(size.width, 0f), strokeWidth = 1.dp.toPx(),
                        )
                    }
                    .animateContentSize(),
            ) {
                // The click label says whether the tap will open or close, for accessibility
                // services.
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp)
                        .clickable(role = Role.Button, onClickLabel = if (estaOpen) "Cerrar" else "Abrir") {
                            // Passes the state as it was drawn, so PreguntasD can tell a closing
                            // tap from an opening tap.
                            onTocar(id, estaOpen)
                        }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        pq,
                        Modifier.weight(1f),
                        color = Diseno.navy, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 20.sp,
                    )
                    // Chevron badge: solid blue with a white arrow when open, light blue with a
                    // blue arrow when closed. The arrow turns 180° to point up when open.
                    Box(
                        Modifier.size(30.dp).clip(CircleShape)
                            .background(if (estaOpen) Diseno.azul else Sx.azulClaro),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            IconosC.chevAbajo, null, Modifier.size(16.dp).rotate(if (estaOpen) 180f else 0f),
                            tint = if (estaOpen) Color.White else Diseno.azul,
                        )
                    }
                }
                // Only the open answer is composed; closed answers are not in the tree at all.
                if (estaOpen) {
                    // A 4 dp blue strip is drawn at the left edge behind the text, and the 16 dp
                    // start padding keeps the text clear of it.
                    Text(
                        ans,
                        Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp).fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp)).background(Diseno.fondo)
                            // El bisel: eso es una respuesta.
                            .drawBehind { drawRect(Diseno.azul, size = Size(4.dp.toPx(), size.height)) }
                            .padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
                        color = Diseno.texto, fontSize = 16.sp, lineHeight = 25.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun BotonWhatsAppPq(onClick: () -> Unit) {
    // Full-width green button. spacedBy with CenterHorizontally keeps the icon and label centred
    // as a pair.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF15803D))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null description, screen readers rely on the label text beside the icon.
        Icon(IconosD.whatsapp, null, Modifier.size(24.dp), tint = Color.White)
        Text("Escribir por WhatsApp", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
    }
}
