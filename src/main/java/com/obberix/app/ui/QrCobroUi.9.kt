package com.obberix.app.ui

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Base64
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import com.obberix.app.R
import com.obberix.app.logica.QrBreB
import com.obberix.app.model.QrCobro
import com.obberix.app.util.ImagenQr
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/** La lámina que se comparte: el mismo código que se proyecta, con marco ObbeRix y el nombre del negocio. */
fun imagenMarcoQr(
    context: android.content.Context,
    negocio: String,
    q: QrCobro
): Bitmap {
    // Rectángulo redondeado relleno del color dado.
    fun caja(p: Paint, c: Canvas, x: Float, y: Float, w: Float, h: Float, r: Float, color: Int) {
        p.color = color; c.drawRoundRect(RectF(x, y, x + w, y + h), r, r, p)
    }

    // Fuentes con peso específico (100-900) desde Android 9; antes solo negrita o no.
    fun letra(p: Paint, peso: Int, tam: Float) {
        p.typeface = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                Typeface.create(Typeface.DEFAULT, peso, false)
            peso >= 600 -> Typeface.DEFAULT_BOLD
            else -> Typeface.DEFAULT
        }
        p.textSize = tam
    }

    // Baja el tamaño hasta que el texto cabe en maxAncho (sin bajar de 20); devuelve el tamaño elegido.
    fun ajustar(
        p: Paint, t: String, peso: Int, tamMax: Float, maxAncho: Float
    ): Float {
        // Shrinks 1 px at a time and stops at the 20 px floor. A text that never fits still
        // overflows maxAncho.
        var tam = tamMax
        do {
            letra(p, peso, tam)
            if (p.measureText(t) <= maxAncho) break
            tam -= 1f
        } while (tam > 20f)
        return tam
    }

    val an = 1080
    val al = 1500
    val bmp = Bitmap.createBitmap(an, al, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val naranja = 0xFFE94E24.toInt()
    val azul = 0xFF003F5D.toInt()

    // Fondo + marco de color con esquinas redondeadas.
    canvas.drawColor(0xFFFFFFFF.toInt())
    caja(paint, canvas, 0f, 0f, an.toFloat(), al.toFloat(), 56f, azul)
    // The header is a white rounded box over the blue sheet. The rectangle below squares off its
    // lower corners so it meets the blue body in a straight line.
    caja(paint, canvas, 0f, 0f, an.toFloat(), 200f, 56f, 0xFFFFFFFF.toInt())
    paint.color = 0xFFFFFFFF.toInt()
    canvas.drawRect(0f, 100f, an.toFloat(), 200f, paint)

    // Encabezado: logo ObbeRix + logo y nombre del banco que recibe.
    val bancoNombre = QrBreB.nombreBanco(q.banco, q.nombre)
    val logoSv = BitmapFactory.decodeResource(context.resources, R.drawable.logo_obberix)
    val logoBanco = logoBanco(q.banco)
        ?.let { BitmapFactory.decodeResource(context.resources, it) }
    // The font is set before measuring so the width matches the text drawn later with the same
    // font.
    letra(paint, 900, 58f)
    val anchoBanco = paint.measureText(bancoNombre)
    // The logo keeps its aspect ratio at 130 px tall. A 400×200 image is drawn 260 px wide.
    val anchoSv = logoSv.width * 130f / logoSv.height
    // Width of the whole header row, used to center it. The 50 is the 24 px gap, the 3 px
    // separator and the 23 px after it. The 96 is the 80 px bank logo plus its 16 px gap.
    val grupo = anchoSv + 50f + (if (logoBanco != null) 96 else 0) + anchoBanco
    var xg = (an - grupo) / 2f
    canvas.drawBitmap(logoSv, null, RectF(xg, 35f, xg + anchoSv, 165f), Paint(Paint.FILTER_BITMAP_FLAG))
    xg += anchoSv + 24f
    paint.color = 0xFFCBD5E1.toInt()
    canvas.drawRect(xg, 55f, xg + 3f, 145f, paint)
    xg += 26f
    if (logoBanco != null) {
        canvas.drawBitmap(logoBanco, null, RectF(xg, 54f, xg + 80f, 134f), Paint(Paint.FILTER_BITMAP_FLAG))
        xg += 96f
    }
    paint.color = 0xFF111827.toInt()
    letra(paint, 900, 58f)
    canvas.drawText(bancoNombre, xg, 120f, paint)

    // Título de la lámina.
    paint.textAlign = Paint.Align.CENTER
    paint.color = 0xFFFFFFFF.toInt()
    letra(paint, 900, 104f)
    canvas.drawText("Pague aquí", an / 2f, 326f, paint)

    // Caja blanca con borde naranja, el nombre del negocio y el código.
    val mat = QrBreB.matriz(q.contenido)
    // Each cell is sized so the code plus a 2-cell margin on each side fills 660 px. For a
    // 25-module code that is 29 cells of about 22.76 px each, so qr is about 660, anchoCaja 700
    // and cajaX 190.
    val celda = 660f / (mat.width + 4).toFloat()
    val qr = celda * (mat.width + 4)
    val anchoCaja = qr + 40f
    val cajaX = (an - anchoCaja) / 2f
    val cajaY = 370f
    // The orange box is 14 px taller than the white one drawn over it. Only a 14 px orange strip
    // shows, along the bottom edge.
    caja(paint, canvas, cajaX, cajaY, anchoCaja, qr + 130f, 36f, naranja)
    caja(paint, canvas, cajaX, cajaY, anchoCaja, qr + 116f, 36f, 0xFFFFFFFF.toInt())
    paint.color = azul
    // ajustar leaves the paint at the size it chose, and the next drawText relies on it. Alignment
    // is still CENTER from the title.
    ajustar(paint, negocio.uppercase(), 900, 52f, qr)
    canvas.drawText(negocio.uppercase(), an / 2f, cajaY + 68f, paint)
    // Anti-aliasing is off so neighbouring dark cells don't leave grey seams between them.
    val oscuro = Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = false }
    val inicio = Math.round(cajaX + 20f)
    for (y in 0 until mat.width) for (x in 0 until mat.width) if (mat.get(x, y)) {
        // The +2 skips the 2-cell margin on the left and the top.
        val px = inicio + (x + 2) * celda
        val py = cajaY + 86f + (y + 2) * celda
        canvas.drawRect(px, py, px + celda, py + celda, oscuro)
    }

    // Bloque de la llave Bre-B.
    val yLlave = cajaY + qr + 170f
    caja(paint, canvas, 140f, yLlave, 800f, 130f, 30f, 0xFFFFFFFF.toInt())
    paint.color = azul
    val tamLlave = ajustar(paint, q.llave, 900, 82f, 660f)
    // The 0.35 × size shift moves the baseline down so the text sits centered near yLlave + 68. At
    // size 82 that shift is about 28.7.
    canvas.drawText(q.llave, 570f, yLlave + 68f + tamLlave * 0.35f, paint)

    // Icono de llave, con el mismo trazo que el SVG de la hoja impresa.
    val kEscala = Math.round(tamLlave * 0.85f) / 24f
    val kPincel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = azul; style = Paint.Style.STROKE
        strokeWidth = 2.4f * kEscala; strokeCap = Paint.Cap.ROUND
    }
    canvas.save()
    // Puts the icon's vertical middle (12 in the viewBox) at yLlave + 65.
    canvas.translate(170f, yLlave + 65f - 12f * kEscala)
    canvas.drawCircle(8f * kEscala, 15f * kEscala, 4f * kEscala, kPincel)
    canvas.drawLine(10.85f * kEscala, 12.15f * kEscala, 19f * kEscala, 4f * kEscala, kPincel)
    canvas.drawLine(18f * kEscala, 5f * kEscala, 20f * kEscala, 7f * kEscala, kPincel)
    canvas.drawLine(15f * kEscala, 8f * kEscala, 17f * kEscala, 10f * kEscala, kPincel)
    canvas.restore()
    paint.color = 0xFFFFFFFF.toInt()
    letra(paint, 600, 42f)
    canvas.drawText("Desde la app de cualquier banco", an / 2f, yLlave + 200f + 15f, paint)

    // Pie de la lámina con la marca.
    paint.alpha = 190
    letra(paint, 500, 30f)
    canvas.drawText("Avisos de pago en voz alta · cobrosqr.example", an / 2f, al - 40f, paint)
    return bmp
}

/** Comparte la lámina del QR junto con el mensaje de pago; si la imagen no se puede guardar, solo el texto. */
internal fun compartirQr(context: android.content.Context, l: LaminaQr) {
    val banco = QrBreB.nombreBanco(l.q.banco, l.q.nombre)
    val texto = QrBreB.mensaje(l.n.nombre, l.q.llave, banco)
    // El texto siempre queda copiado en el portapapeles.
    val cb = context.getSystemService(ClipboardManager::class.java)
    // The clipboard is filled before the image is attempted, so the text is available even if the
    // share fails.
    cb?.setPrimaryClip(ClipData.newPlainText("Mensaje de pago", texto))
    val archivo = try {
        val dir = File(context.cacheDir, "qr").apply { mkdirs() }
        // Only letters, digits and spaces are kept, up to 40 characters. An empty name leaves a
        // double space, and the replace below collapses it.
        val nombreNegocio = l.n.nombre
            .filter { it.isLetterOrDigit() || it == ' ' }
            .take(40)
        // The same business and bank always give the same file name, so each share overwrites the
        // previous image.
        File(dir, "QR $nombreNegocio $banco.png".replace("  ", " ")).apply {
            FileOutputStream(this).use {
                imagenMarcoQr(context, l.n.nombre, l.q)
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    } catch (e: Exception) {
        // Any failure while writing the image falls back to a text-only share.
        null
    }
    val intentBase = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, texto)
    if (archivo != null) {
        intentBase.setType("image/png")
            .putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, "${context.packageName}.archivos", archivo)
            )
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
        intentBase.setType("text/plain")
    }
    // Si hay exactamente una versión de WhatsApp instalada se abre directo; si no, el selector.
    val whatsapp = listOf("com.whatsapp", "com.whatsapp.w4b")
        .filter { pkg ->
            runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess
        }
    try {
        if (whatsapp.size == 1) {
            // A copy is used so that intentBase stays without a package for the chooser fallback.
            context.startActivity(Intent(intentBase).setPackage(whatsapp[0]))
        } else {
            context.startActivity(Intent.createChooser(intentBase, "Compartir QR"))
        }
    } catch (e: Exception) {
        // A second failure here is not caught.
        context.startActivity(Intent.createChooser(intentBase, "Compartir QR"))
    }
}

/** Guarda las láminas en las fotos del celular (Imágenes/ObbeRix) y lo avisa. */
fun guardarLaminasQr(context: android.content.Context, laminas: List<LaminaQr>) {
    val guardadas = laminas.count { l ->
        runCatching {
            val datos = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "QR ${l.n.nombre} ${QrBreB.nombreBanco(l.q.banco, l.q.nombre)}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/ObbeRix")
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, datos)!!
            context.contentResolver.openOutputStream(uri)!!.use {
                imagenMarcoQr(context, l.n.nombre, l.q).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }.isSuccess
    }
    Toast.makeText(context, if (guardadas == laminas.size) "Guardado en sus fotos" else "No se pudo guardar", Toast.LENGTH_SHORT).show()
}

// Referencias a las últimas WebView de impresión (hasta 3), para que no se liberen antes de terminar de cargar.
private val hojasImpresion = mutableListOf<WebView>()

/** Arma una hoja HTML con el QR y la llave y la envía al servicio de impresión de Android. */
fun imprimirQr(context: android.content.Context, servidor: String, negocio: String, q: QrCobro) {
    // Printing needs an Activity. With any other context nothing happens.
    val activity = context as? Activity ?: return
    fun png(bmp: Bitmap): String = ByteArrayOutputStream().use {
        bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
        Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
    }
    // "&" is replaced first so the entities added afterwards are not escaped again.
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    val bancoNombre = QrBreB.nombreBanco(q.banco, q.nombre)
    val qrImg = png(ImagenQr.bitmap(q.contenido, 12, 2))
    val logoImg = png(BitmapFactory.decodeResource(activity.resources, R.drawable.logo_obberix))
    // Logo del banco al lado de su nombre, si hay uno.
    val logoBancoImg = logoBanco(q.banco)
        ?.let { png(BitmapFactory.decodeResource(activity.resources, it)) }
    val logoBancoTag = logoBancoImg?.let { "<img src=\"data:image/png;base64,$it\" alt=\"\">" } ?: ""

    val html = """<!doctype html><html><head><meta charset="utf-8"><style>
        @page{size:letter;margin:12mm}body{margin:0;font-family:sans-serif;color:#111}
        .hoja{border:3px solid #003F5D;border-radius:24px;overflow:hidden;text-align:center}
        .arriba{display:flex;align-items:center;justify-content:center;gap:18px;padding:16px}
        .arriba img{height:56px}.sep{width:3px;height:48px;background:#CBD5E1}.banco{display:flex;align-items:center;gap:10px;font-size:30px;font-weight:900}
        .banco img{height:44px;border-radius:8px}.cuerpo{background:#003F5D;color:#fff;padding:18px 30px 22px}
        h1{font-size:54px;margin:4px 0}.sub{font-size:20px;margin:4px 0}
        .caja{background:#fff;border-radius:22px;border-bottom:10px solid #E94E24;display:inline-block;padding:16px 22px;margin:12px 0}
        .neg{color:#003F5D;font-weight:900;font-size:26px;text-transform:uppercase}.caja img{width:300px;height:300px;image-rendering:pixelated;display:block;margin:8px auto 0}
        .llave{display:inline-block;background:#fff;color:#003F5D;border-radius:16px;padding:8px 26px;font-size:40px;font-weight:900}
        .pasos{display:flex;gap:10px;margin:16px 0 6px;text-align:left;font-size:16px}.pasos div{flex:1;background:rgba(255,255,255,.1);border-radius:12px;padding:10px}
        .pasos span{display:inline-block;background:#FFB07C;color:#003F5D;border-radius:50%;width:24px;height:24px;text-align:center;font-weight:900;margin-right:6px}
        .ent p{margin:10px 0 6px;font-size:15px}.ent img{height:34px;margin:0 5px;background:#fff;border-radius:8px;padding:3px}.pie{font-size:13px;opacity:.8;margin-top:12px}
        </style></head><body><div class="hoja">
        <div class="arriba"><img src="data:image/png;base64,$logoImg" alt="ObbeRix"><span class="sep"></span>
            <span class="banco">$logoBancoTag${esc(bancoNombre)}</span></div>
        <div class="cuerpo"><h1>Pague aquí</h1><p class="sub">Desde la app de cualquier banco o billetera</p>
            <div class="caja"><div class="neg">${esc(negocio)}</div><img src="data:image/png;base64,$qrImg" alt=""></div>
            <div><span class="llave"><svg viewBox="0 0 24 24" width="34" height="34" fill="none" stroke="#003F5D" stroke-width="2.4" stroke-linecap="round" stroke-linejoin="round" style="vertical-align:-5px"><circle cx="8" cy="15" r="4"/><path d="M10.85 12.15 19 4M18 5l2 2M15 8l2 2"/></svg> ${esc(q.llave)}</span></div><p class="sub">o envía por <b>Bre-B</b> a esta llave</p>
            <div class="pasos"><div><span>1</span>Abra la app de su banco o billetera.</div><div><span>2</span>Escanee este código o escriba la llave.</div>
                <div><span>3</span>Verifique la información, acepte y ¡listo!</div></div>
            <div class="ent"><p>Puede pagar desde estas y muchas más</p>${ENTIDADES.joinToString("") { "<img src=\"$servidor/entidades/${it.first}.svg\" alt=\"${esc(it.second)}\">" }}</div>
            <p class="pie">Avisos de pago en voz alta · cobrosqr.example</p></div></div></body></html>"""
    val web = WebView(activity)
    web.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            val pm = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            val nombre = "QR $negocio $bancoNombre"
            // Printing starts only after the page has finished loading, so the embedded images are
            // part of the document.
            pm.print(nombre, view.createPrintDocumentAdapter(nombre),
                PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build())
        }
    }
    web.loadDataWithBaseURL(servidor, html, "text/html", "utf-8", null)
    // A fourth print drops the oldest reference.
    hojasImpresion.add(web); if (hojasImpresion.size > 3) hojasImpresion.removeAt(0)
}
