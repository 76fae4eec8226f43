package com.obberix.app.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsPerfilDiseno {
    /**
     * Both lambdas draw the same CandadoPf but are separate instances, each shared independently.
     */
    internal val `lambda$-703662719`: @Composable () -> Unit = {
        CandadoPf()
    }

    internal val `lambda$-1673708808`: @Composable () -> Unit = {
        CandadoPf()
    }
}
