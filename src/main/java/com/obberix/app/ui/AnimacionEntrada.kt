/*
 * Plays a full-screen splash animation on a navy veil that ends by calling a callback. A frame
 * loop advances one float timeline from 0 to 2.6 in real seconds. Every element reads that value
 * through tramo to get its own eased 0–1 progress and maps it to graphics-layer transforms or
 * canvas drawing. A separate infinite transition drives the rotating halo and the bouncing loading
 * dots, independent of the timeline. When the timeline reaches 2.6, the veil fades and the caller
 * is notified; with system animations disabled, the timeline starts at its end instead.
 */
package com.obberix.app.ui

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obberix.app.R
import com.obberix.app.ui.theme.Diseno
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin

/**
 * Both curves have a second control point with y above 1, so the eased value overshoots past 1
 * mid-transition before settling; this produces a spring-like bounce.
 */
private val Resorte = CubicBezierEasing(0.2f, 1.2f, 0.4f, 1.0f)
private val ResorteSuave = CubicBezierEasing(0.2f, 1.3f, 0.4f, 1.0f)

/**
 * Animación de entrada sobre fondo navy: el símbolo entra en dos mitades, gira,
 * se contrae hacia la izquierda y el logotipo se arma a su lado. Con las
 * animaciones del sistema apagadas salta directamente al final.
 * Llama a [onTerminar] cuando el velo termina de desvanecerse.
 */
@Composable
fun AnimacionEntrada(desdeMoneda: Boolean, onTerminar: () -> Unit) {
    val context = LocalContext.current
    // The animator duration scale is read once, when first remembered. A scale set afterwards does
    // not affect this run.
    val escalaAnimador = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        )
    }
    // A scale of exactly 0 is treated as motion disabled. Any other value stretches the timeline
    // by dividing each frame's delta by it.
    val movimientoApagado = escalaAnimador == 0f

    // Tiempo propio de la animación; con animaciones apagadas salta al final.
    val progreso = remember {
        // Starting at 0.85 skips the symbol halves' entrance, which ends at 0.76, and begins at
        // the flip. It also lands partway through the 0.68–0.98 pulse.
        mutableFloatStateOf(if (movimientoApagado) 2.6f else if (desdeMoneda) 0.85f else 0f)
    }
    // This is the alpha of the whole screen. It stays 1 until the timeline finishes, then animates
    // to 0.
    val alfaVelo = remember { Animatable(1f) }

    // The key is Unit, so the effect runs once per entry into composition and is not restarted by
    // recompositions.
    LaunchedEffect(Unit) {
        if (movimientoApagado) {
            // Nothing advances in this branch. The final pose stays visible for 600 ms before the
            // fade.
            delay(600)
        } else {
            // -1 marks "no previous frame". The first frame only stores its timestamp, so progress
            // starts moving on the second frame.
            var previo = -1L
            while (progreso.floatValue < 2.6f) {
                withFrameNanos { marca ->
                    if (previo >= 0) {
                        // The frame gap is capped at 1/30 s, so a stall slows the animation
                        // instead of jumping it. For example, a 100 ms gap adds only 0.033; at
                        // scale 2 it adds 0.0167.
                        val delta = ((marca - previo) / 1_000_000_000f)
                            .coerceAtMost(1f / 30f) / escalaAnimador
                        // The clamp makes the loop exit exactly at 2.6, so no element is left at
                        // an in-between pose.
                        progreso.floatValue = (progreso.floatValue + delta).coerceAtMost(2.6f)
                    }
                    previo = marca
                }
            }
        }
        // onTerminar runs only after the 350 ms fade completes, because animateTo suspends until
        // then.
        alfaVelo.animateTo(0f, animationSpec = tween(350))
        onTerminar()
    }

    val perpetuo = rememberInfiniteTransition("entrada")
    val giroAro by perpetuo.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "halo",
    )
    // The three dots share one 450 ms up-and-back cycle, each starting 150 ms after the previous
    // one, which produces a wave.
    val puntos = (0..2).map { indice ->
        perpetuo.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                tween(450, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)),
                RepeatMode.Reverse,
                StartOffset(indice * 150),
            ),
            label = "punto$indice",
        )
    }

    // Reading floatValue here makes the composable recompose on every frame that the loop updates
    // progress.
    val p = progreso.floatValue
    val density = LocalDensity.current
    // This converts a dp amount to pixels with the current density. The graphics layers and canvas
    // use it for offsets and radii.
    fun dpPx(v: Float) = with(density) { v.dp.toPx() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = alfaVelo.value }
            .background(Diseno.navy)
            .semantics { contentDescription = "ObbeRix" },
        contentAlignment = Alignment.Center,
    ) {
        // Offscreen compositing keeps the DstIn mask below confined to this canvas's own pixels,
        // rather than cutting into the navy background.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) {
            val centro = center
            // The halo fades in from 0.75 to 1.35 and then stays at full strength while it keeps
            // rotating.
            val halo = tramo(p, 0.75f, 0.60f)
            if (halo > 0f) {
                rotate(giroAro, centro) {
                    drawCircle(
                        brush = Brush.sweepGradient(
                            listOf(
                                Color(0x00F26A33),
                                Color(0x73F26A33),
                                Color(0x730DB8EC),
                                Color(0x00F26A33),
                            ),
                            centro,
                        ),
                        radius = dpPx(210f),
                        center = centro,
                        alpha = halo,
                    )
                    // DstIn keeps the sweep gradient only where this circle is opaque. It stays
                    // fully visible out to 45% of the radius, then fades to nothing at the rim.
                    drawCircle(
                        brush = Brush.radialGradient(
                            0f to Color.Black,
                            0.45f to Color.Black,
                            1f to Color.Transparent,
                            center = centro,
                            radius = dpPx(210f),
                        ),
                        radius = dpPx(210f),
                        center = centro,
                        blendMode = BlendMode.DstIn,
                    )
                }
            }

            // ——— Aros expansivos ———
            for ((inicio, color) in listOf(0.70f to Color(0xB3FFFFFF), 0.84f to Color(0x99F26A33))) {
                // The rings start at 0.70 and 0.84. Each one grows from 45 dp (75 × 0.6) to 225 dp
                // (75 × 2.6) while its alpha falls to 0.
                val prog = tramo(p, inicio, 0.90f, CubicBezierEasing(0f, 0f, 0.58f, 1f))
                // The strict bounds skip drawing before the ring starts and after it has fully
                // faded.
                if (prog > 0f && prog < 1f) {
                    drawCircle(
                        color = color.copy(alpha = color.alpha * (1f - prog)),
                        radius = dpPx(75f) * (0.6f + prog * 2f),
                        center = centro,
                        style = Stroke(width = dpPx(3f)),
                    )
                }
            }

            // ——— Chispas ———
            val chispas = listOf(
                Triple(-110f, -120f, Color(0xFFFBB034)),
                Triple(120f, 110f, Color(0xFF0DB8EC)),
                Triple(130f, -90f, Color.White),
                Triple(-125f, 100f, Color(0xFFF26A33)),
            )
            // Between 0.72 and 1.42, each spark travels from the centre to its (dx, dy) dp offset.
            // Its radius shrinks from 4 dp to 1.6 dp as it fades.
            val chispear = tramo(p, 0.72f, 0.70f, CubicBezierEasing(0f, 0f, 0.58f, 1f))
            if (chispear > 0f && chispear < 1f) {
                chispas.forEach { (dx, dy, color) ->
                    drawCircle(
                        color = color.copy(alpha = 1f - chispear),
                        radius = dpPx(4f) * (1f - chispear * 0.6f),
                        center = Offset(
                            centro.x + dpPx(dx) * chispear,
                            centro.y + dpPx(dy) * chispear,
                        ),
                    )
                }
            }

        }

        // ——— Logotipo: mitades que resbalan ———
        Box(modifier = Modifier.size(260.dp, 128.dp), contentAlignment = Alignment.TopStart) {
            // The north and south halves of the wordmark start 0.15 apart. Their spring easing
            // makes each overshoot its resting place.
            val norte = tramo(p, 1.95f, 0.50f, ResorteSuave)
            val sur = tramo(p, 2.10f, 0.50f, ResorteSuave)
            LogoMitad(
                arriba = true,
                modifier = Modifier.graphicsLayer {
                    // Alpha is clamped because the overshooting easing can exceed 1. Translation
                    // stays unclamped so the bounce is visible.
                    this.alpha = norte.coerceIn(0f, 1f)
                    translationY = dpPx(-26f) * (1f - norte)
                },
            )
            LogoMitad(
                arriba = false,
                modifier = Modifier.graphicsLayer {
                    this.alpha = sur.coerceIn(0f, 1f)
                    translationY = dpPx(26f) * (1f - sur)
                },
            )

            // ——— Fusión: el símbolo se desplaza a la izquierda y se contrae ———
            val fusion = tramo(p, 1.60f, 0.55f, CubicBezierEasing(0.65f, 0f, 0.35f, 1f))
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(120.dp, 229.dp)
                    .graphicsLayer {
                        translationX = dpPx(-105.5f) * fusion
                        val contraccion = 1f - 0.591f * fusion
                        scaleX = contraccion
                        scaleY = contraccion
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // ——— Pulso de escala entre 0,68 y 0,98 ———
                val zoom = if (p in 0.68f..0.98f) {
                    // A half sine wave: the scale rises from 1 to 1.1 at p = 0.83 and returns to 1
                    // at 0.98.
                    1f + 0.10f * sin((p - 0.68f) / 0.30f * PI).toFloat()
                } else 1f
                // From 0.85 to 1.55 the symbol makes one full turn around its vertical axis.
                val flip = tramo(p, 0.85f, 0.70f, CubicBezierEasing(0.45f, 0f, 0.25f, 1f))
                // Entrada desde moneda: el símbolo nace a escala 0,7 y crece durante el giro.
                val escalaEntrada = if (desdeMoneda) 0.7f + 0.3f * flip else 1f
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            rotationY = flip * 360f
                            // The camera distance scales with density so the perspective of the 3D
                            // flip looks the same on every screen density.
                            cameraDistance = 12f * this.density
                            scaleX = zoom * escalaEntrada
                            scaleY = zoom * escalaEntrada
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // ——— Entrada: mitad norte en 0–0,7, mitad sur en 0,06–0,76 ———
                    val norteOn = tramo(p, 0.0f, 0.70f, Resorte)
                    // The south half starts 0.06 later than the north half. Each half flies in
                    // from the opposite diagonal, 90 dp sideways and 150 dp vertically, unwinding
                    // a −200° spin while growing from half size.
                    val surOn = tramo(p, 0.06f, 0.70f, Resorte)
                    MitadSimbolo(
                        norte = true,
                        modifier = Modifier.graphicsLayer {
                            alpha = norteOn.coerceIn(0f, 1f)
                            translationX = dpPx(90f) * (1f - norteOn)
                            translationY = dpPx(-150f) * (1f - norteOn)
                            rotationZ = -200f * (1f - norteOn)
                            val escala = 0.5f + 0.5f * norteOn
                            scaleX = escala
                            scaleY = escala
                        },
                    )
                    MitadSimbolo(
                        norte = false,
                        modifier = Modifier.graphicsLayer {
                            alpha = surOn.coerceIn(0f, 1f)
                            translationX = dpPx(-90f) * (1f - surOn)
                            translationY = dpPx(150f) * (1f - surOn)
                            rotationZ = -200f * (1f - surOn)
                            val escala = 0.5f + 0.5f * surOn
                            scaleX = escala
                            scaleY = escala
                        },
                    )

                    // ——— Reflejo blanco que barre el símbolo (1,30–1,85) ———
                    val reflejo = tramo(p, 1.30f, 0.55f, CubicBezierEasing(0.42f, 0f, 0.58f, 1f))
                    if (reflejo > 0f && reflejo < 1f) {
                        Image(
                            painter = painterResource(R.drawable.simbolo_obberix),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                                .drawWithContent {
                                    // The symbol is drawn first so that the SrcAtop rectangle
                                    // paints only over its opaque pixels. Offscreen compositing
                                    // keeps that blend inside this image.
                                    drawContent()
                                    val ancho = size.width
                                    val alto = size.height
                                    // The band centre moves from 1.5 × width to −0.5 × width. At
                                    // reflejo 0.5 it sits at 0.5 × width, crossing the middle of
                                    // the symbol.
                                    val x = ancho * (1.5f - 2f * reflejo)
                                    drawRect(
                                        brush = Brush.linearGradient(
                                            0.35f to Color.Transparent,
                                            0.50f to Color(0xF2FFFFFF),
                                            0.65f to Color.Transparent,
                                            start = Offset(x - ancho * 1.5f, 0f),
                                            end = Offset(x + ancho * 1.5f, alto * 0.27f),
                                        ),
                                        blendMode = BlendMode.SrcAtop,
                                    )
                                },
                        )
                    }
                }
            }

        }

        // ——— Puntos de carga: aparecen al final y laten en bucle ———
        val alfaFila = tramo(p, 2.3f, 0.30f)
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 120.dp)
                .graphicsLayer { alpha = alfaFila },
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                Color(0xFFF26A33),
                Color.White,
                Color(0xFF0DB8EC),
            ).forEachIndexed { indice, color ->
                val t = puntos[indice].value
                Box(
                    modifier = Modifier
                        .graphicsLayer {
                            // Each dot rises up to 8 dp and brightens from half to full alpha,
                            // following its own phase of the wave.
                            translationY = dpPx(-8f) * t
                            alpha = 0.5f + 0.5f * t
                        }
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(color),
                )
            }
        }
    }
}

/**
 * Maps the global timeline to a local 0–1 progress and then applies an easing. For example, with
 * inicio 1.60 and duracion 0.55, p = 1.875 gives 0.5 before easing. The result is 0 before the
 * window and curva.transform(1) after it.
 */
private fun tramo(
    progreso: Float,
    inicio: Float,
    duracion: Float,
    curva: Easing = LinearEasing,
): Float = curva.transform(((progreso - inicio) / duracion).coerceIn(0f, 1f))

/** Mitad recortada del símbolo; la línea de partición es oblicua. */
@Composable
private fun MitadSimbolo(norte: Boolean, modifier: Modifier) {
    Image(
        painter = painterResource(R.drawable.simbolo_obberix),
        contentDescription = null,
        modifier = modifier
            .fillMaxSize()
            .drawWithContent {
                val ancho = size.width
                val alto = size.height
                // The cut runs from 4.5% of the height at the right edge to 95.5% at the left
                // edge.
                val oblicua = 0.045f * alto
                val ruta = Path().apply {
                    // The two polygons share that same diagonal edge, so together the halves cover
                    // the whole image without overlap.
                    if (norte) {
                        moveTo(0f, 0f)
                        lineTo(ancho, 0f)
                        lineTo(ancho, oblicua)
                        lineTo(0f, alto * 0.955f)
                    } else {
                        moveTo(ancho, oblicua)
                        lineTo(ancho, alto)
                        lineTo(0f, alto)
                        lineTo(0f, alto * 0.955f)
                    }
                    close()
                }
                // Only the pixels of the image inside the polygon are drawn. The rest of the image
                // is discarded.
                clipPath(ruta, ClipOp.Intersect) { this@drawWithContent.drawContent() }
            },
    )
}

/** Mitad superior o inferior del logotipo, recortada a partir del 22 % del ancho. */
@Composable
private fun LogoMitad(arriba: Boolean, modifier: Modifier) {
    Image(
        painter = painterResource(R.drawable.logo_obberix_blanco),
        contentDescription = null,
        modifier = modifier
            .size(width = 260.dp, height = 127.5.dp)
            .drawWithContent {
                val ancho = size.width
                val alto = size.height
                // Neither half draws the leftmost 22% of the wordmark image.
                val corteX = ancho * 0.22f
                // The split sits at 50.1% of the height, and both halves use the same value, so
                // the top and bottom clips meet without a gap.
                val corteY = alto * 0.501f
                if (arriba) {
                    clipRect(corteX, 0f, ancho, corteY) { this@drawWithContent.drawContent() }
                } else {
                    clipRect(corteX, corteY, ancho, alto) { this@drawWithContent.drawContent() }
                }
            },
    )
}
