package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

private val NaranjaRc = Color(0xFFC2410C)

@Composable
internal fun GanaRc() {
    val forma = RoundedCornerShape(22.dp)
    // The shadow is applied before the clip so it is drawn outside the rounded shape; the clip
    // then comes before the background so the white fill and the top band keep the 22.dp corners.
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
            // Bottom alignment plus the 7.dp bottom padding on the smaller text lifts "de
            // descuento" to sit near the baseline of the 42.sp figure rather than at the bottom of
            // its taller line box.
            Row(
                modifier = Modifier.padding(top = 2.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The tight 46.sp line height against a 42.sp font keeps the figure from adding
                // extra vertical space to the row.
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
            // The order matters: the clip comes before the background and border so both follow
            // the 14.dp corners, and the padding comes last so it insets the content inside the
            // border.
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
                // Fixed 34.dp square so the "2×" badge keeps the same size whatever the text
                // beside it does.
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
                // The weight takes whatever width the 34.dp badge and 10.dp gap leave, so long
                // text wraps instead of squeezing the badge.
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
