/*
 * Holds fixed composable lambdas with the texts for two confirmations about the QR. One removes it
 * and comes with its explanation; the other saves it. Each confirmation has its own cancel label.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.estadoDesconectado

object ComposableSingletonsQrCobroUi {
    internal val textoQuitarQr: @Composable () -> Unit = {
        Text(
            text = "Deja de mostrarse en caja y a sus vendedores. Lo puede volver a subir cuando quiera.",
            fontSize = 16.sp
        )
    }

    /**
     * The RowScope receiver lets these labels fill Row-based slots such as button content.
     */
    internal val textoSiQuitarlo: @Composable RowScope.() -> Unit = {
        Text(text = "Sí, quitarlo", color = estadoDesconectado)
    }

    internal val textoCancelarQuitar: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val textoSiGuardarlo: @Composable RowScope.() -> Unit = {
        Text(text = "Sí, guardarlo", fontWeight = FontWeight.Bold)
    }

    /**
     * This has the same text as textoCancelarQuitar, but it is kept as a separate value for the
     * save confirmation.
     */
    internal val textoCancelarGuardar: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
}
