/*
 * Suspending callback that loads the photo at uri through Imagen.prepararFoto with the stored
 * Context and returns whatever ByteArray, or null, that call gives.
 */
package com.obberix.app.ui

import android.content.Context
import android.net.Uri
import com.obberix.app.util.Imagen
import kotlinx.coroutines.CoroutineScope

private class PrepararBytesFoto(
    private val contexto: Context,
    private val uri: Uri,
) : suspend (CoroutineScope) -> ByteArray? {
    override suspend fun invoke(scope: CoroutineScope): ByteArray? =
        Imagen.prepararFoto(contexto, uri)
}
