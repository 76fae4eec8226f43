package com.obberix.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.BancoActivo
import com.obberix.app.model.QrCobro
import com.obberix.app.viewmodel.SubidaQr
import com.obberix.app.ui.theme.estadoConectado
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixNavy

/** Lo que muestra la ventana de subir el QR según el paso de la subida. */
@Composable
internal fun ColumnScope.ContenidoSubirQr(
    nombre: String,
    conDetalle: Boolean,
    activo: BancoActivo?,
    subida: SubidaQr,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    cobroActual: QrCobro?,
    bancoEtiqueta: String,
    confirmarQuitar: MutableState<Boolean>,
) {
    run {
        // The detail suffix appears only when conDetalle is set and an active bank exists.
        // Otherwise it is empty.
        val detalle = if (conDetalle && activo != null) " (${activo.detalle})" else ""
        Text("Para $nombre$detalle. Lo verán usted y sus vendedores.", color = grisTexto, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))

        // Any estado other than "leido", "leyendo" or "reportado" falls to the else branch, so an
        // unknown or initial value shows the upload steps. "leyendo" marks its text as a polite
        // live region, so screen readers announce the progress without interrupting.
        when (subida.estado) {
            "leido" -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(0.8f), horizontalAlignment = Alignment.CenterHorizontally) {
                        // No thumbnail means only the caption is shown. The row still lays out.
                        subida.miniatura?.let { b ->
                            Image(
                                b.asImageBitmap(), null,
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Fit,
                            )
                        }
                        Text("Lo que subió", color = grisTexto, fontSize = 13.sp)
                    }
                    Text("→", color = grisTexto, fontSize = 26.sp, modifier = Modifier.padding(horizontal = 6.dp))
                    // Builds a preview from the upload state. A null llave or contenido becomes
                    // "", so QrCobro receives non-null strings. The 0.8 and 1.2 weights give the
                    // rendered QR more width than the uploaded thumbnail.
                    MarcoQr(
                        nombre,
                        QrCobro(subida.ruta, subida.banco, bancoEtiqueta, subida.llave ?: "", subida.titular, subida.texto ?: ""),
                        Modifier.weight(1.2f),
                        0.55f,
                    )
                }
                Spacer(Modifier.height(10.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(estadoConectado.copy(alpha = 0.1f))
                        .padding(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("✓  Leímos su QR Bre-B.", color = estadoConectado, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    // This branch shows llave as it stands. If it were null here, the text would
                    // read "Llave null".
                    Text("Llave ${subida.llave}", color = textoFuerte, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    subida.titular?.let { Text("A nombre de: $it", color = textoFuerte, fontSize = 15.sp) }
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Pastilla("Subir otra imagen", obberixAzulOscuro) {
                        launcher.launch("image/*")
                    }
                }
            }

            "leyendo" -> Text(
                "Leyendo el QR…", color = grisTexto, fontSize = 18.sp, textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 30.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
            )

            "reportado" -> {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(obberixAzulOscuro.copy(alpha = 0.08f))
                        .padding(12.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("✓  Ya le avisamos a ObbeRix.", color = obberixNavy, fontSize = 17.sp, fontWeight = FontWeight.Black)
                    // The trailing period is stripped from cuando (or from the fallback) because
                    // the fixed text after it starts with ". ", so a value ending in "." does not
                    // produce "..". When cuando is null, "en nuestro horario" is used instead.
                    Text(
                        "Su QR es de pago, pero todavía no sabemos leer la llave de este tipo de QR. Lo revisamos y le escribimos por WhatsApp " +
                            (subida.cuando ?: "en nuestro horario").removeSuffix(".") +
                            ". No tiene que hacer nada más.",
                        color = textoFuerte,
                        fontSize = 16.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Pastilla("Subir otra imagen", obberixAzulOscuro) {
                        launcher.launch("image/*")
                    }
                }
            }

            else -> {
                // The error is shown only when one is set. It uses an assertive live region,
                // unlike the polite ones above, so a screen reader announces it right away.
                subida.mensaje?.let { error ->
                    Text(
                        "!  $error",
                        color = estadoDesconectado,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(estadoDesconectado.copy(alpha = 0.1f))
                            .padding(12.dp)
                            .semantics { liveRegion = LiveRegionMode.Assertive },
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // Only nequi skips the emailed-PDF option. Every other bank, including an
                // unrecognised one, is told it can also open the PDF.
                val fuente = if (subida.banco == "nequi") {
                    "."
                } else {
                    ", o abra el PDF que le llegó al correo."
                }
                Text(
                    "1. Abra la app de ${QrBreB.nombreBanco(subida.banco)} y busque su QR para recibir pagos$fuente",
                    color = textoFuerte,
                    fontSize = 16.sp,
                )
                Text(
                    "2. Tómele un pantallazo o guarde la imagen.",
                    color = textoFuerte,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
                Text(
                    "3. Súbalo aquí. Nosotros leemos la llave.",
                    color = textoFuerte,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 4.dp),
                )

                Spacer(Modifier.height(12.dp))
                // After a failed read, the label switches to "another image". The action is the
                // same launch.
                BotonGrande(if (subida.mensaje != null) "SUBIR OTRA IMAGEN" else "SUBIR IMAGEN DEL QR", color = obberixNavy) {
                    launcher.launch("image/*")
                }

                // Removal is offered only when a QR is already saved for this bank. Tapping only
                // raises confirmarQuitar. Nothing is removed in this function.
                if (cobroActual != null) {
                    Spacer(Modifier.height(12.dp))
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Pastilla("Quitar QR de $bancoEtiqueta", estadoDesconectado) {
                            confirmarQuitar.value = true
                        }
                    }
                }
            }
        }
    }
}
