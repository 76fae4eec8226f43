package com.obberix.app.viewmodel

import android.app.Application
import android.net.Uri
import com.obberix.app.util.ImagenQr

/** Leer la imagen del QR: si la lectura falla, devuelve null. */
suspend fun MainViewModel.leerImagenQrResultado(uri: Uri): ImagenQr.Resultado? = runCatching { ImagenQr.leer(getApplication<Application>(), uri) }.getOrNull()
