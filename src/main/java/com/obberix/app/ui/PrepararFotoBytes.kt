package com.obberix.app.ui

import android.content.Context
import android.net.Uri
import com.obberix.app.util.Imagen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lee la foto elegida y la prepara con Imagen.prepararFoto. */
internal suspend fun prepararFotoBytes(context: Context, uri: Uri): ByteArray? =
    withContext(Dispatchers.IO) { Imagen.prepararFoto(context, uri) }
