package com.obberix.app.ui

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obberix.app.model.QrCobro
import com.obberix.app.model.QrNegocio
import com.obberix.app.ui.theme.obberixAzulOscuro
import com.obberix.app.ui.theme.obberixNaranjaTexto
import com.obberix.app.ui.theme.obberixNavy
import com.obberix.app.viewmodel.MainViewModel

// Buttons of the QR strip: print and change when the business has a QR cobro,
// otherwise a single button to add one.
@Composable
fun FlowRowScope.FranjaQrItems(
    // QR cobro es nullable: un comercio puede no tener ninguno
    cobro: QrCobro?,
    context: Context,
    model: MainViewModel,
    negocio: QrNegocio,
    idNegocio: Long,
    tokenSesion: String,
) {
    if (cobro != null) {
        // The lambda is remembered so Pastilla gets the same instance across recompositions.
        // Because it captures cobro and negocio, those are keys; without them it would keep
        // printing a QR that has since been replaced.
        Pastilla(
            "Imprimir",
            obberixAzulOscuro,
            remember(context, model, negocio, cobro) {
                {
                    // Imprimir el QR de este cobro junto con el nombre del comercio.
                    imprimirQr(context, model.config.servidor, negocio.nombre, cobro)
                }
            },
        )
        // Keyed without cobro because this action never reads it.
        Pastilla(
            "Cambiar QR",
            obberixNavy,
            remember(model, idNegocio, tokenSesion) {
                { model.subirQr(idNegocio, tokenSesion) }
            },
        )
    } else {
        // Same upload call as "Cambiar QR"; only the label and color differ.
        Pastilla(
            "Agregar QR",
            obberixNaranjaTexto,
            remember(model, idNegocio, tokenSesion) {
                { model.subirQr(idNegocio, tokenSesion) }
            },
        )
    }
}
