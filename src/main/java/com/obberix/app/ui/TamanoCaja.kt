/*
 * Box sizes, each with a fixed height; declaration order isn't height order.
 */
package com.obberix.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class TamanoCaja(val alto: Dp) {
    NORMAL(60.dp),
    CHICA(54.dp),
    MEDIA(56.dp),
    LLAVE(70.dp),
}
