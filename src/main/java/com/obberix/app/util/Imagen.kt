package com.obberix.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

import java.io.ByteArrayOutputStream

/** Prepara fotos antes de subirlas. */
object Imagen {

    private const val LADO_MAXIMO = 1024

    /**
     * Lee la foto, la reduce para que su lado mayor sea a lo sumo LADO_MAXIMO, la endereza según su orientación y la
     * re-comprime a JPEG 82. Devuelve los bytes o null si no pudo leerla.
     */
    fun prepararFoto(context: Context, uri: Uri): ByteArray? {
        val cr = context.contentResolver

        // 1) Solo medidas, sin decodificar píxeles: para calcular cuánto reducir.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val entrada = cr.openInputStream(uri) ?: return null
        entrada.use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0) return null

        // 2) inSampleSize potencia de dos (acelera y ahorra memoria).
        var muestra = 1
        while (opts.outWidth / (muestra * 2) >= LADO_MAXIMO || opts.outHeight / (muestra * 2) >= LADO_MAXIMO) {
            muestra *= 2
        }

        // 3) Decodificar al tamaño reducido.
        val bitmap = cr.openInputStream(uri)?.use {
            val o = BitmapFactory.Options().apply { inSampleSize = muestra }
            BitmapFactory.decodeStream(it, null, o)
        } ?: return null

        // 4) Orientación EXIF para que las fotos de celular no salgan ladeadas.
        val grados = try {
            cr.openInputStream(uri)?.use { s ->
                when (ExifInterface(s).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (_: Exception) { 0f }

        // 5) Afinar a exactamente LADO_MAXIMO y aplicar la rotación en una sola transformación.
        val mayor = maxOf(bitmap.width, bitmap.height)
        val escala = if (mayor > LADO_MAXIMO) LADO_MAXIMO.toFloat() / mayor else 1f
        val m = Matrix().apply { postScale(escala, escala); postRotate(grados) }
        val final = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)

        // 6) JPEG a calidad 82.
        return ByteArrayOutputStream().use { out ->
            final.compress(Bitmap.CompressFormat.JPEG, 82, out)
            out.toByteArray()
        }
    }
}
