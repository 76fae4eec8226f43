package com.obberix.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.runtime.remember
import android.graphics.BitmapFactory
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.obberix.app.ui.theme.estadoConectado
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixNavy

/**
 * fillMaxWidth is needed for TextAlign.Center to take effect; without it the Text wraps its
 * content and the title sits at the start.
 */
private val LlaveTitulo: @Composable () -> Unit = {
    Text("LLAVE", Modifier.fillMaxWidth(), fontSize = 24.sp, textAlign = TextAlign.Center)
}

// ===== Colores de las pantallas =====
/** Texto secundario. */
val grisTexto = Color(0xFF5B6675)
/** Texto principal, oscuro. */
val textoFuerte = Color(0xFF1F2937)
/** Verde de los botones de WhatsApp. */
val verdeWhatsApp = Color(0xFF1DA851)
/** Fondo pálido de las pantallas. */
val fondoApp = Color(0xFFF3F6F9)

// ===== Botones =====

/** Botón de las ventanas: lleno ([relleno]) para la acción principal, con borde para las demás. */
@Composable
fun BotonVentana(
    texto: String,
    modifier: Modifier = Modifier,
    relleno: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val forma = RoundedCornerShape(14.dp)
    val color = if (enabled) obberixNavy else grisTexto
    Text(
        texto,
        modifier
            .heightIn(min = 48.dp)
            .clip(forma)
            .then(if (relleno) Modifier.background(color) else Modifier.border(2.dp, color, forma))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        color = if (relleno) Color.White else color,
        fontSize = 16.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
    )
}

/** Botón grande a todo el ancho, en [color]. */
@Composable
fun BotonGrande(
    texto: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = obberixNavy,
    onClick: () -> Unit,
) {
    Text(
        texto,
        modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) color else grisTexto)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(16.dp),
        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center,
    )
}

/** Botón con borde a todo el ancho, para la acción secundaria. */
@Composable
fun BotonSecundario(texto: String, onClick: () -> Unit) =
    BotonVentana(texto, Modifier.fillMaxWidth().padding(vertical = 4.dp), onClick = onClick)

/** Botón oscuro que se acomoda al texto. */
@Composable
fun BotonNegro(texto: String, onClick: () -> Unit) = Pastilla(texto, textoFuerte, onClick)

/** Pastilla: botón pequeño y redondo del color dado. */
@Composable
fun Pastilla(texto: String, color: Color, onClick: () -> Unit) {
    Text(
        texto,
        Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(50))
            .background(color)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
    )
}

// ===== Ventanas y secciones =====

/** Ventana con título, el contenido que se desplaza y la fila de [botones] abajo. */
@Composable
fun VentanaFormulario(
    titulo: String,
    onCerrar: () -> Unit,
    botones: @Composable RowScope.() -> Unit = {},
    contenido: @Composable ColumnScope.() -> Unit,
) {
    Dialog(onDismissRequest = onCerrar) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(20.dp),
        ) {
            Text(titulo, color = obberixNavy, fontSize = 21.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), content = contenido)
            Row(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                content = botones,
            )
        }
    }
}

/** Sección de una pantalla: título y su contenido en una tarjeta blanca. */
@Composable
fun Seccion(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Text(titulo, Modifier.padding(top = 20.dp, bottom = 8.dp), color = obberixNavy, fontSize = 19.sp, fontWeight = FontWeight.Black)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(14.dp),
        content = contenido,
    )
}

/** Fila de revisión: marca (hecho, falta o sin confirmar), el texto y, si falta, su botón. */
@Composable
fun Chequeo(ok: Boolean?, texto: String, boton: String? = null, onClick: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        val (marca, color) = when (ok) {
            true -> "✓" to estadoConectado
            false -> "✕" to estadoDesconectado
            null -> "!" to Color(0xFFD97706)
        }
        Box(Modifier.size(26.dp).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
            Text(marca, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
        Text(texto, Modifier.weight(1f).padding(horizontal = 10.dp), color = textoFuerte, fontSize = 16.sp)
        if (ok != true && boton != null) Pastilla(boton, obberixAzulOscuro, onClick)
    }
}

/** Un dato: rótulo y valor. */
@Composable
fun Dato(rotulo: String, valor: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(rotulo, Modifier.weight(1f), color = grisTexto, fontSize = 15.sp)
        Text(valor, color = textoFuerte, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
}

/** Campo de texto con su rótulo y, debajo, el error si lo hay. */
@Composable
fun Campo(
    rotulo: String,
    valor: String,
    onCambio: (String) -> Unit,
    teclado: KeyboardType = KeyboardType.Text,
    error: String? = null,
) {
    OutlinedTextField(
        valor, onCambio, Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(rotulo) },
        isError = error != null,
        supportingText = error?.let { { Text(it, color = estadoDesconectado) } },
        keyboardOptions = KeyboardOptions(keyboardType = teclado),
        singleLine = true,
    )
}

/**
 * Encabezado de las pantallas: título y subtítulo; con [conPerfil], la foto de la cuenta que abre
 * el perfil, y con [onVolver], la flecha para volver.
 */
@Composable
fun Encabezado(
    titulo: String,
    subtitulo: String? = null,
    foto: ByteArray? = null,
    conPerfil: Boolean = false,
    onPerfil: (() -> Unit)? = null,
    descPerfil: String? = null,
    onVolver: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().background(obberixNavy).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onVolver != null) {
            Text("‹", Modifier.clip(CircleShape).clickable(onClickLabel = "Volver", onClick = onVolver)
                .padding(horizontal = 10.dp), color = Color.White, fontSize = 30.sp)
        }
        Column(Modifier.weight(1f)) {
            Text(titulo, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
            subtitulo?.let { Text(it, color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp) }
        }
        if (conPerfil && onPerfil != null) {
            val m = Modifier.size(44.dp).clip(CircleShape).clickable(onClickLabel = descPerfil, onClick = onPerfil)
            val imagen = remember(foto) { foto?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }
            if (imagen != null) Image(imagen, descPerfil, m, contentScale = ContentScale.Crop)
            else Box(m.background(Color.White.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                Text(titulo.take(1), color = Color.White, fontWeight = FontWeight.Black)
            }
        }
    }
}

// ===== Bancos =====

/** El logo del banco, si la app lo trae. */
fun logoBanco(banco: String): Int? = BancoPago.entries.firstOrNull { it.name.equals(banco, ignoreCase = true) }?.logo

/** Logo del banco en su cuadro redondeado; sin logo, la inicial del nombre. */
@Composable
fun LogoBanco(banco: String) {
    val logo = logoBanco(banco)
    if (logo != null) {
        Image(painterResource(logo), null, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)))
    } else {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFE5E7EB)), contentAlignment = Alignment.Center) {
            Text(banco.take(1).uppercase(), color = obberixNavy, fontWeight = FontWeight.Black)
        }
    }
}

/** Copia el texto al portapapeles y lo avisa. */
fun copiar(context: Context, texto: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("ObbeRix", texto))
    Toast.makeText(context, "Copiado", Toast.LENGTH_SHORT).show()
}

/** Un dato que se copia: rótulo, valor y el botón para copiarlo. */
@Composable
fun FilaId(rotulo: String, valor: String) {
    val context = androidx.compose.ui.platform.LocalContext.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(rotulo, color = grisTexto, fontSize = 14.sp)
            Text(valor, color = textoFuerte, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        Pastilla("Copiar", obberixAzulOscuro) { copiar(context, valor) }
    }
}
