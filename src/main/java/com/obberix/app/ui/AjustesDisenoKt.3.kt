package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.VersionApp
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.viewmodel.MainViewModel

private val GrisAj = Color(0xFF475569)

/**
 * Shows the app update state under a colored strip: an icon or download percentage, a title, the
 * current and new versions, and the action for that state.
 */
@Composable
internal fun ColumnScope.ActualizacionesAjContenido(
    brush: Brush,
    colorFondo: Color,
    deGooglePlay: Boolean,
    errorInstalar: Boolean,
    detalle: String?,
    progreso: Float?,
    instalando: Boolean,
    instalada: Boolean,
    app: VersionApp?,
    model: MainViewModel,
    acciones: Acciones,
    icono: ImageVector?,
    colorIcono: Color,
    versionActual: String,
) {
    Box(Modifier.fillMaxWidth().height(6.dp).background(brush))

    Column(
        Modifier.fillMaxWidth().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sin ícono se muestra el porcentaje de la descarga.
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(18.dp)).background(colorFondo),
            contentAlignment = Alignment.Center,
        ) {
            if (icono != null) {
                // The icon is decorative, so it has no content description; the title carries the
                // meaning.
                Icon(icono, null, Modifier.size(32.dp), tint = colorIcono)
            } else {
                // The percentage truncates: 0.427 shows "42%". A null progress shows an ellipsis
                // instead.
                Text(
                    progreso?.let { p -> "${(p * 100).toInt()}%" } ?: "…",
                    color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black,
                )
            }
        }

        // Only the first true branch is shown, so the order sets priority: a Google Play install
        // beats an error, an error beats download progress, and progress beats installing or
        // installed.
        val (titulo, detalleTexto) = when {
            deGooglePlay -> "Se actualiza desde Google Play" to
                "Esta app se instaló desde Google Play: allá le llegan las versiones nuevas."
            errorInstalar -> "No se pudo instalar" to
                (detalle ?: "Revise que tenga internet y vuelva a intentar.")
            progreso != null -> "Descargando la versión nueva…" to
                "Puede seguir usando la app mientras tanto."
            instalando -> "Instalando la versión nueva…" to (detalle ?: "")
            instalada -> "Actualización instalada" to "Ya tiene la versión más reciente."
            app != null -> "Hay una versión nueva" to "Tarda un par de minutos y no pierde nada."
            else -> "Su app está al día" to "Tiene la versión más reciente."
        }
        // The title is a heading and a polite live region, so screen readers announce it when the
        // update state changes.
        Text(
            titulo, Modifier.padding(top = 12.dp).semantics { heading(); liveRegion = LiveRegionMode.Polite },
            color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
        Text(
            detalleTexto, Modifier.padding(top = 4.dp),
            color = GrisAj, fontSize = 15.sp, lineHeight = 21.sp, textAlign = TextAlign.Center,
        )

        // De un vistazo: qué tiene y qué hay para él.
        Row(
            Modifier.padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChipVersionAj("TIENE", versionActual, false)
            // The arrow and "NUEVA" chip appear only when a version is offered outside Google Play
            // and has not been installed yet.
            if (app != null && !deGooglePlay && !instalada) {
                Icon(IconosD.flechaDerecha, null, Modifier.size(20.dp), tint = Diseno.azul)
                ChipVersionAj("NUEVA", app.versionName, true)
            }
        }

        // A non-null progress means a download is running. Its bar and cancel action replace both
        // the install and search buttons.
        if (progreso != null) {
            // Barra de progreso de la descarga.
            Box(
                Modifier.padding(top = 14.dp).fillMaxWidth().height(8.dp)
                    .clip(RoundedCornerShape(4.dp)).background(Color(0xFFE2E8F0)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill fraction is clamped to 0..1, so a progress of 1.3 fills the full width
                // and a negative value shows an empty bar.
                Box(
                    Modifier.fillMaxWidth(progreso.coerceIn(0f, 1f)).fillMaxHeight()
                        .clip(RoundedCornerShape(4.dp)).background(Diseno.azul)
                )
            }
            // Permite cancelar la descarga en curso.
            val rojo = Sx.rojoTexto
            Text(
                "Cancelar descarga",
                Modifier.padding(top = 6.dp).heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.Button, onClick = model::cancelarActualizacion)
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                color = rojo, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
        } else if (!deGooglePlay && app != null && !instalada && !instalando) {
            // Lo que cambia en la versión nueva.
            if (!errorInstalar && app.notas.isNotBlank()) {
                // Release notes are hidden after an install error and when the notes are blank,
                // leaving only the retry button.
                Column(
                    Modifier.padding(top = 14.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(Sx.azulClaro).padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "QUÉ CAMBIA", color = Diseno.azul, fontSize = 13.sp,
                        fontWeight = FontWeight.Black, letterSpacing = 0.6.sp,
                    )
                    // Each note line loses one leading "•" and then one leading "-", and blank
                    // lines are dropped. For example, "  - Pago rápido" and "• Pago rápido" both
                    // render as "• Pago rápido".
                    app.notas.split("\n")
                        .map { it.trim().removePrefix("•").removePrefix("-").trim() }
                        .filter { it.isNotEmpty() }
                        .forEach { linea ->
                            Text(
                                "• $linea", color = Color(0xFF1E293B), fontSize = 15.sp,
                                lineHeight = 21.sp,
                            )
                        }
                }
            }
            BotonPrincipal(
                titulo = if (errorInstalar) "Reintentar instalación" else "Descargar e instalar",
                modifier = Modifier.padding(top = 14.dp),
                icono = if (errorInstalar) null else IconosD.descarga,
            ) {
                // After a failed install, the button runs a new version search instead of
                // restarting the update directly.
                if (errorInstalar) model.buscarActualizacion(manual = true) else acciones.iniciarActualizacion()
            }
        } else if (!deGooglePlay && !instalando) {
            // The button stays disabled while a search is running, so taps cannot start
            // overlapping searches.
            BotonSecundarioD(
                if (model.buscandoVersion) "Buscando…" else "Buscar actualizaciones",
                Modifier.padding(top = 14.dp),
                habilitado = !model.buscandoVersion,
            ) {
                // Tras instalar, descarta la versión anterior antes de volver a buscar.
                if (instalada) model.versionNueva = null
                model.buscarActualizacion(manual = true)
            }
            model.resultadoBusqueda?.let { res ->
                val buscar = res.startsWith("Tiene")
                Text(
                    res,
                    Modifier.padding(top = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
                    color = if (buscar) Color(0xFF15803D) else Sx.rojoTexto,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                )
            }
        }

        // Aviso de que la actualización conserva los datos.
        if (!deGooglePlay) {
            // This notice is shown for every state except Google Play installs, where the app does
            // not install updates itself.
            Row(
                Modifier.padding(top = 12.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    IconosD.info, null, Modifier.padding(top = 1.dp).size(18.dp),
                    tint = GrisAj,
                )
                Text(
                    "Android le pedirá confirmar. La app se actualiza encima: " +
                        "conserva su sesión, su configuración y los pagos pendientes.",
                    color = GrisAj, fontSize = 14.sp, lineHeight = 20.sp,
                )
            }
        }
    }
}
