/*
 * Two fixed composable lambdas, for name and document, that both draw CandadoPf.
 */
package com.obberix.app.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsPerfilDiseno {
    internal val candadoNombre: @Composable () -> Unit = {
        CandadoPf()
    }

    internal val candadoDocumento: @Composable () -> Unit = {
        CandadoPf()
    }
}
