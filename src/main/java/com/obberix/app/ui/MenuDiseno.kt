/*
 * Builds the two navigation menus, a bottom bar for phones and a side rail, from a list of Menu
 * options, the current one and a selection callback. Each item is made selectable with the Tab
 * role and no ripple through toqueMenu. In the bottom bar, Menu.COBRAR is drawn by BotonCobrarMenu
 * and every other option by OpcionMenu. Every label's size passes through tamanoMenu, which caps
 * font-scale growth at 1.3. Selection is not held here: the caller passes `actual` back in after
 * each tap.
 */
package com.obberix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obberix.app.R
import com.obberix.app.ui.theme.Diseno

/** Limita la escala de fuente del sistema a 1.3 como máximo, para que el
 *  tamaño definido en el diseño no crezca sin tope con la accesibilidad. */
@Composable
private fun tamanoMenu(tamano: Float): TextUnit =
    run { val s = LocalDensity.current.fontScale; (tamano * minOf(s, 1.3f) / s).sp }

/** Barra inferior del teléfono. El Cobrar va destacado y elevado. */
@Composable
fun MenuAbajo(opciones: List<Menu>, actual: Menu?, onElegir: (Menu) -> Unit) {
    // The Row is aligned to Bottom, so the raised Cobrar button and the normal items share one
    // baseline at their lower edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .drawBehind {
                // drawBehind comes before padding, so this one-pixel-wide top divider spans the
                // full bar width, horizontal padding included.
                drawLine(
                    color = Diseno.BordeSuave,
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Bottom,
    ) {
        // BotonCobrarMenu gets no Menu argument and always shows Menu.COBRAR's title, so it works
        // only for that option.
        opciones.forEach { menu ->
            if (menu == Menu.COBRAR) BotonCobrarMenu(menu == actual) { onElegir(menu) }
            else OpcionMenu(menu, menu == actual) { onElegir(menu) }
        }
    }
}

/** Toque del menú: seleccionable con rol de pestaña y sin indicación visual. */
private fun Modifier.toqueMenu(
    activo: Boolean,
    fuente: MutableInteractionSource,
    onClick: () -> Unit,
): Modifier =
    this.selectable(
        selected = activo,
        interactionSource = fuente,
        indication = null,
        role = Role.Tab,
        onClick = onClick,
    )

/**
 * A normal bar option: a pill with the icon, with the title below it.
 */
@Composable
private fun OpcionMenu(menu: Menu, activo: Boolean, onClick: () -> Unit) {
    // Sin ripple: al presionar, la píldora se achica.
    val fuente = remember { MutableInteractionSource() }
    // Reading this State inside scale() recomposes the pill on every press and release.
    val presionado = fuente.collectIsPressedAsState()
    // Objetivo táctil mínimo de 56x48 dp.
    Column(
        modifier = Modifier
            .sizeIn(minWidth = 56.dp, minHeight = 48.dp)
            .toqueMenu(activo, fuente, onClick)
            .padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // La píldora es el elemento que se anima; el título queda fijo.
        Box(
            modifier = Modifier
                .scale(if (presionado.value) 0.92f else 1f)
                .clip(RoundedCornerShape(50))
                .background(if (activo) Diseno.PildoraMenu else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Both the icon and its tint switch with `activo`, so the active look needs both
            // iconoActivo and icono to be set on each Menu.
            Icon(
                imageVector = if (activo) menu.iconoActivo else menu.icono,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (activo) Diseno.navy else Diseno.GrisMenu,
            )
        }
        // The size passes through tamanoMenu: at a font scale of 2.0, 14 becomes 14·1.3/2 = 9.1
        // sp, which renders as 18.2, while at 1.0 it stays 14.
        Text(
            text = menu.titulo,
            color = if (activo) Diseno.navy else Diseno.GrisMenu,
            fontSize = tamanoMenu(14f),
            fontWeight = if (activo) FontWeight.Black else FontWeight.Bold,
            lineHeight = tamanoMenu(16f),
            maxLines = 1,
        )
    }
}

/** El botón Cobrar flotando hacia arriba de la barra, con anillo doble. */
@Composable
private fun BotonCobrarMenu(activo: Boolean, onClick: () -> Unit) {
    // This source is only read for the pressed state, which drives the 0.92 shrink of the circle.
    val fuente = remember { MutableInteractionSource() }
    val presionado = fuente.collectIsPressedAsState()
    // toqueMenu comes after the layout modifier, so the touch area wraps the full-height content,
    // which the layout step then shifts.
    Column(
        modifier = Modifier
            // Informa una altura 34 dp menor y se coloca corrido hacia arriba:
            // el botón sobresale de la barra sin agrandarla.
            .layout { medible, constraints ->
                val placeable = medible.measure(constraints)
                // Example: if the content is 102 dp tall, the reported height is 68 dp and drawing
                // starts 34 dp above the slot.
                val elev = 34.dp.roundToPx()
                // When the content is shorter than 34 dp, the height is clamped to 0, because a
                // negative layout height is not valid.
                layout(placeable.width, (placeable.height - elev).coerceAtLeast(0)) {
                    // Placing at -elev lines the content's bottom up with the reported bottom, so
                    // the label sits level with the other titles.
                    placeable.place(0, -elev)
                }
            }
            .toqueMenu(activo, fuente, onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Activo: anillo naranja exterior y borde suave; en reposo: sombra
        // naranja y borde blanco.
        Box(
            modifier = Modifier
                .scale(if (presionado.value) 0.92f else 1f)
                .size(64.dp)
                .then(
                    if (activo)
                        Modifier.drawBehind { drawCircle(Diseno.NaranjaAnillo, radius = size.minDimension / 2 + 4.dp.toPx()) }
                    else
                        Modifier.sombraD(6.dp, CircleShape, Diseno.naranja, alpha = 0.4f),
                )
                .clip(CircleShape)
                .background(Diseno.naranja)
                .border(5.dp, if (activo) Diseno.NaranjaAnilloSuave else Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description. The text below names the option.
            Icon(IconosD.cobrar, null, modifier = Modifier.size(28.dp), tint = Color.White)
        }
        // This title is always orange and Black weight, and is one size step larger than the other
        // titles, whether active or not.
        Text(
            text = Menu.COBRAR.titulo,
            color = Diseno.naranjaLetra,
            fontSize = tamanoMenu(15f),
            fontWeight = FontWeight.Black,
            lineHeight = tamanoMenu(17f),
            maxLines = 1,
        )
    }
}

/** El riel lateral de navegación, con el logo arriba. */
@Composable
fun RielMenu(opciones: List<Menu>, actual: Menu?, onElegir: (Menu) -> Unit) {
    // The background comes before verticalScroll, so the navy fills the fixed 88 dp column
    // whatever the scroll. The padding after it is part of the scrolled content.
    Column(
        modifier = Modifier
            .width(88.dp)
            .fillMaxHeight()
            .background(Diseno.navy)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Logo arriba.
        Image(
            painter = painterResource(R.drawable.logo_obberix_blanco),
            contentDescription = "ObbeRix",
            modifier = Modifier.padding(top = 6.dp, bottom = 14.dp).width(56.dp),
        )
        // Unlike the bottom bar, the rail has no special button: Cobrar is a normal item and only
        // its tint differs.
        opciones.forEach { menu ->
            val activo = menu == actual
            // La opción activa lleva fondo tenue y una barra naranja a la izquierda.
            val seleccion =
                Modifier
                    .width(72.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .then(
                        if (activo) Modifier
                            .background(Color.White.copy(alpha = 0.16f))
                            .drawBehind {
                                // The bar is drawn after the tinted background and inside the 14
                                // dp clip, so it sits on top at the left edge and follows the
                                // rounded corners.
                                drawRect(
                                    Diseno.NaranjaDesde,
                                    size = Size(4.dp.toPx(), size.height),
                                )
                            }
                        else Modifier,
                    )
            // This source is passed only to toqueMenu and is never read for pressed state, so rail
            // items do not animate on press.
            val fuente = remember { MutableInteractionSource() }
            // Because the selectable is applied after the width and clip, the tap area is the full
            // 72 dp rounded item.
            Column(
                modifier = seleccion
                    .toqueMenu(activo, fuente) { onElegir(menu) }
                    // El padding va por dentro del toque.
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = if (activo) menu.iconoActivo else menu.icono,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    // El Cobrar conserva su naranja, activo o no.
                    tint = when {
                        // This branch is checked first, so Cobrar keeps its orange even when
                        // active, instead of turning white.
                        menu == Menu.COBRAR -> Diseno.NaranjaAnillo
                        // Only options other than Cobrar reach this case, so white marks the
                        // active one and the rest use the dim rail color.
                        activo -> Color.White
                        else -> Diseno.SobreNavyRiel
                    },
                )
                // The label allows one line only, at 12 sp under the same 1.3 font-scale cap, so
                // long titles are cut off within the 72 dp width.
                Text(
                    text = menu.titulo,
                    color = if (activo) Color.White else Diseno.SobreNavyRiel,
                    fontSize = tamanoMenu(12f),
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    lineHeight = tamanoMenu(14f),
                    maxLines = 1,
                )
            }
        }
        // Que el último menú no quede pegado al borde de la barra.
        Spacer(Modifier.height(8.dp))
    }
}
