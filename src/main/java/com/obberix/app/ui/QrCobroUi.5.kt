package com.obberix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Full-screen viewer that centers one white card. safeDrawingPadding runs before padding, so the
 * 10dp margin is added on top of the system insets. The card fills the width up to 520dp: on a
 * 400dp screen it is 380dp wide, and on an 800dp tablet it stays 520dp and centered.
 */
@Composable
fun VisorQrBox(
    qrs: List<LaminaQr>,
    pagerState: PagerState,
    context: Context,
    qr: LaminaQr,
    visorModo: MutableState<Boolean>,
    muestraEspacioAireVisor: Boolean,
    model: MainViewModel,
    scope: CoroutineScope
) {
            // Contenedor centrado que respeta las zonas seguras y deja un margen
            // para que no toque los bordes de la pantalla.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .safeDrawingPadding()
                    .padding(10.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Card blanco fijo en cualquier modo (incluido oscuro), con ancho
                // máximo de 520dp.
                Card(
                    modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White,
                    ),
                ) {
                    // Passes the Card's ColumnScope so the content can use Column-only modifiers.
                    visorQrCard(qrs, pagerState, context, qr, visorModo, muestraEspacioAireVisor, model,
                        scope)
                }
            }
}
