package com.obberix.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import com.obberix.app.logica.QrBreB
import kotlin.math.roundToInt

/** Lee un QR desde una imagen (p. ej. un pantallazo). */
object ImagenQr {

    /** Decodifica el QR de la imagen y devuelve una miniatura para mostrar; null si no se pudo abrir la imagen. */
    fun leer(context: Context, uri: Uri): Resultado? {
        // Returns null when the stream can't be opened or the data isn't a decodable image; no
        // scan or thumbnail is attempted then.
        val original = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        val lado = maxOf(original.width, original.height)
        // Prueba varios tamaños hasta que alguno lea el QR (o se llegue al tamaño original).
        var valor: String? = null
        for (objetivo in listOf(1400, 900, 2000, 600)) {
            // Scale factor is capped at 1, so images are only shrunk. With lado = 3000 and
            // objetivo 1400, f ≈ 0.467; with lado = 800, 1400 gives f = 1.
            val f = if (objetivo >= lado) 1f else objetivo.toFloat() / lado
            val bmp = escalar(original, f)
            val pixeles = IntArray(bmp.width * bmp.height)
            bmp.getPixels(pixeles, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            valor = QrBreB.buscar(pixeles, bmp.width, bmp.height)
            // Only intermediate copies are recycled; the original is still needed for later passes
            // and the thumbnail.
            if (bmp !== original) bmp.recycle()
            // Stops on the first read, or once a full-size pass (f = 1) has been tried, since
            // later targets would repeat that same size.
            if (valor != null || f == 1f) break
        }
        // Miniatura chica para mostrar (~320 px).
        val f = minOf(1f, 320f / lado)
        // escalar always returns a new bitmap, so the copy branch only runs if that changes; it
        // keeps the thumbnail valid after the original is recycled.
        val miniatura = escalar(original, f).let { if (it === original) original.copy(Bitmap.Config.ARGB_8888, false) else it }
        original.recycle()
        return Resultado(valor, miniatura)
    }

    private fun escalar(b: Bitmap, f: Float): Bitmap {
        // Rounding could give 0 for tiny images or factors; clamped to 1 because createBitmap
        // rejects zero sizes.
        val ancho = maxOf(1, (b.width * f).roundToInt())
        val alto = maxOf(1, (b.height * f).roundToInt())
        val out = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Painting white first means transparent pixels read as light background, not black.
        canvas.drawColor(0xFFFFFFFF.toInt())             // si hay transparencia, fondo blanco (más legible para el lector)
        canvas.drawBitmap(b, null, Rect(0, 0, ancho, alto), Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** Texto decodificado (si hubo) + miniatura a mostrar. */
    class Resultado(val texto: String?, val miniatura: Bitmap)

    /** Dibuja el QR de [contenido] como imagen nítida. */
    fun bitmap(contenido: String, celda: Int = 8, margen: Int = 2): Bitmap {
        val matriz = QrBreB.matriz(contenido)
        val total = matriz.width
        /**
         * Image side includes a quiet zone of margen cells on each edge: a 25-module matrix with
         * celda 8 and margen 2 gives (25 + 4) × 8 = 232 px.
         */
        val lado = (total + 2 * margen) * celda
        val pixeles = IntArray(lado * lado) { 0xFFFFFFFF.toInt() }
        for (y in 0 until total) for (x in 0 until total) {
            if (matriz.get(x, y)) {
                for (dy in 0 until celda) {
                    val fila = ((y + margen) * celda + dy) * lado
                    // Each dark module fills a celda × celda block, offset by the margin, with
                    // near-black ARGB.
                    for (dx in 0 until celda) pixeles[fila + (x + margen) * celda + dx] = 0xFF111111.toInt()
                }
            }
        }
        return Bitmap.createBitmap(pixeles, lado, lado, Bitmap.Config.ARGB_8888)
    }
}
