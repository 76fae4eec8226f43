/*
 * Holds fixed composable lambdas that render Spanish labels and paragraphs, each created once as a
 * val so callers reuse the same instance instead of building a new lambda. Most take a RowScope or
 * ColumnScope receiver, which lets them fill slots typed with that receiver; five take none. Every
 * parrafo entry delegates to Parrafo, while the labels call Material 3 Text directly.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.ui.theme.obberixAzulOscuro

// Shared button labels and paragraphs used by the bank assistant screens.
internal object ComposableSingletonsAsistenteBancoUi {
    /**
     * This confirm label and textoSiCancelar are coloured estadoDesconectado, while their paired
     * labels textoCancelar and textoNo keep the default Text colour.
     */
    internal val textoSiQuitarlo: @Composable RowScope.() -> Unit = {
        Text("S\u00ed, quitarlo", color = estadoDesconectado)
    }

    internal val textoCancelar: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val textoSiCancelar: @Composable RowScope.() -> Unit = {
        Text("S\u00ed, cancelar", color = estadoDesconectado)
    }

    internal val textoNo: @Composable RowScope.() -> Unit = {
        Text("No")
    }

    /**
     * Has no receiver, unlike the other labels, so it fits only a slot typed as plain () -> Unit.
     */
    internal val textoCancelarSolicitud: @Composable () -> Unit = {
        Text("Cancelar la solicitud")
    }

    /**
     * This is the only label given obberixAzulOscuro; textoNoPuedoRevisarlo matches its 16 sp bold
     * style but keeps the default colour.
     */
    internal val textoNecesitoAyuda: @Composable RowScope.() -> Unit = {
        Text(
            "Necesito ayuda",
            color = obberixAzulOscuro,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val textoOtroBanco: @Composable RowScope.() -> Unit = {
        Text(
            "\u00bfSu cuenta es de otro banco? Av\u00edsenos",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Its ColumnScope receiver means it can be passed only where a column-scoped lambda is
     * expected.
     */
    internal val parrafoLeEscribimos: @Composable ColumnScope.() -> Unit = {
        Parrafo("Le escribimos por WhatsApp apenas ObbeRix funcione con su banco.")
    }

    internal val parrafoAbraNequi: @Composable () -> Unit = {
        Parrafo("Abra Nequi y toque \u00abApp Nequi Negocios\u00bb.")
    }

    internal val parrafoToqueQrNegocios: @Composable () -> Unit = {
        Parrafo("Toque \u00abQR Negocios\u00bb. \u00bfQu\u00e9 le sale?")
    }

    internal val textoNoPuedoRevisarlo: @Composable RowScope.() -> Unit = {
        Text(
            "No puedo revisarlo",
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val textoCrearNegocioNequi: @Composable RowScope.() -> Unit = {
        Text(
            "\u00bfTodav\u00eda no tiene su negocio en Nequi? Vea c\u00f3mo crearlo",
            fontSize = 14.sp
        )
    }

    internal val parrafoReglaIcloud: @Composable () -> Unit = {
        Parrafo("Entre a icloud.com desde un computador \u2192 Mail \u2192 \u2699 \u2192 Reglas \u2192 A\u00f1adir una regla. (La app Mail del iPhone no lo permite.)")
    }

    internal val parrafoReglaGmail: @Composable () -> Unit = {
        Parrafo("Abra Gmail en el computador, o en el navegador del celular en modo computador. (La app de Gmail no lo permite.)")
    }
}
