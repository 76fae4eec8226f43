package com.obberix.app.logica

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR de cobro interoperable Bre-B: lectura, generacion y mensajes para
 * compartir la llave. Formato EMV QR Code con CRC16.
 */
object QrBreB {

    // Parser TLV EMV: id(2) + longitud(2) + valor.
    fun campos(texto: String): Map<String, String>? {
        val res = mutableMapOf<String, String>()
        var i = 0
        while (i < texto.length) {
            // A field whose 4-character header is cut short or not numeric makes the whole text
            // unparseable (null), not just that field.
            if (i + 4 > texto.length) return null
            val id = texto.substring(i, i + 2)
            val largoTexto = texto.substring(i + 2, i + 4)
            if (!id.all { it.isDigit() } || !largoTexto.all { it.isDigit() }) return null
            val len = largoTexto.toInt()
            if (i + 4 + len > texto.length) return null
            // A repeated id overwrites the earlier value, so the last one wins. An empty text
            // gives an empty map.
            res[id] = texto.substring(i + 4, i + 4 + len)
            i += 4 + len
        }
        return res
    }

    // crc16: poly 0x1021, init 0xFFFF, sin reflexion.
    fun crc(bytes: ByteArray): String {
        var crc = 0xFFFF
        for (b in bytes) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if ((crc and 0x8000) != 0) (crc shl 1) xor 0x1021 else crc shl 1
                crc = crc and 0xFFFF
            }
        }
        // Always 4 uppercase hex digits. A value below 0x1000 is left-padded, e.g. 0x0A3F gives
        // "0A3F".
        return crc.toString(16).uppercase().padStart(4, '0')
    }

    // Cada caracter se toma como un byte (solo su parte baja).
    private fun latin1(t: String): ByteArray = ByteArray(t.length) { t[it].code.toByte() }

    data class Lectura(val llave: String? = null, val titular: String? = null, val error: String? = null)

    // Devuelve la llave Bre-B cobrable o un error claro.
    fun leer(texto: String?): Lectura {
        if (texto == null || texto.length < 30 || texto.length > 1024)
            return Lectura(error = "qr_invalido")
        /**
         * Control characters are rejected before parsing, so they never reach the TLV parser or
         * the CRC.
         */
        if (texto.any { it.code < 32 || it.code == 127 }) return Lectura(error = "qr_invalido")
        val c = campos(texto)
        /**
         * The CRC covers everything before the last 4 characters, including the "6304" header. The
         * field must be exactly the tail of the text.
         */
        val crcOk = c != null && c["00"] == "01" && c["63"] != null &&
            // El CRC se prueba primero sobre la carga en UTF-8 y, si no
            // cuadra, sobre sus caracteres tomados como bytes latin-1.
            texto.endsWith("6304" + c!!["63"]) &&
            (crc(texto.dropLast(4).toByteArray(Charsets.UTF_8)) == c["63"]!!.uppercase() ||
                crc(latin1(texto.dropLast(4))) == c["63"]!!.uppercase())
        if (!crcOk) return Lectura(error = "qr_invalido")

        var llave: String? = null
        /**
         * Only templates 26..51 are scanned. One that fails to parse is skipped, not treated as an
         * error.
         */
        for (id in 26..51) {
            val sub = c!![id.toString()] ?: continue
            val s = campos(sub) ?: continue
            // The first LLA template with a non-blank key in 01..05 wins and ends the scan. It
            // also replaces a CU value found earlier.
            if (Regex("^CO\\.COM\\.[A-Z0-9]+\\.LLA$").matches(s["00"] ?: "")) {
                val key = listOf("01", "02", "03", "04", "05")
                    .firstOrNull { k -> !s[k].isNullOrBlank() }
                if (key != null) {
                    llave = s[key]!!.trim()
                    break
                }
            }
            // CU is only a fallback and does not stop the scan. An all-zero account number is not
            // accepted as a key.
            if (llave == null && Regex("^CO\\.COM\\.[A-Z0-9]+\\.CU$").matches(s["00"] ?: "")) {
                val v = s["01"]?.trim()
                if (!v.isNullOrEmpty() && v.any { it != '0' }) llave = v
            }
        }
        /**
         * Parsing succeeded but no usable key of 3 to 80 characters was found, so the QR is valid
         * but not Bre-B.
         */
        if (llave == null || llave!!.length !in 3..80) return Lectura(error = "no_es_breb")

        // Un QR con monto no se acepta.
        val monto = c!!["54"]?.toDoubleOrNull() ?: 0.0
        if (monto > 0) return Lectura(error = "con_valor")

        /**
         * Whitespace runs are collapsed. A name with no letters is dropped, so titular is null.
         */
        val titular = c["59"]?.replace(Regex("\\s+"), " ")?.trim()
            ?.takeIf { it.any(Char::isLetter) }
        return Lectura(llave, titular)
    }

    // Genera la matriz del QR para que otro celular lo escanee.
    fun matriz(contenido: String): BitMatrix {
        // `contenido` trae el CRC en sus ultimos 4 caracteres. ZXing escribe el
        // texto en ISO-8859-1: si el CRC se calculo sobre los bytes UTF-8, se
        // pasan esos mismos bytes como latin-1 para que el lector recalcule el
        // mismo CRC. Si el contenido es ASCII puro, queda igual.
        val base = contenido.dropLast(4)
        val payload = if (contenido.any { it.code > 127 }) {
            val crcIso = crc(base.toByteArray(Charsets.UTF_8))
            if (crcIso == contenido.takeLast(4).uppercase())
                String(contenido.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)
            else contenido
        } else contenido

        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.CHARACTER_SET to "ISO-8859-1",
            EncodeHintType.MARGIN to 0,
        )
        // A 0x0 size asks for the smallest matrix, and with margin 0 there is no quiet zone.
        return QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 0, 0, hints)
    }

    // Lee un QR de una imagen (matriz de pixeles ARGB) y devuelve su texto o
    // null. ZXing no lee QR invertidos, asi que probamos en positivo y en
    // negativo.
    fun buscar(pixeles: IntArray, ancho: Int, alto: Int): String? {
        val hints = mapOf<DecodeHintType, Any>(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        )
        val source = RGBLuminanceSource(ancho, alto, pixeles)
        // The normal image is tried first. The inverted one is only decoded when the first attempt
        // fails.
        for (src in listOf(source, source.invert())) {
            try {
                return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(src)), hints).text
            } catch (e: Exception) { /* no encontro QR aqui, probar el siguiente */ }
        }
        return null
    }

    /**
     * Unknown codes fall back to otro, which defaults to the code itself.
     */
    fun nombreBanco(banco: String, otro: String = banco): String = when (banco) {
        "bancolombia" -> "Bancolombia"
        "bbva" -> "BBVA"
        "nequi" -> "Nequi"
        "rappi" -> "Rappi Cuenta"
        else -> otro
    }

    // Mensaje para compartir la llave junto al QR; con conImagen invita
    // tambien a escanearlo.
    fun mensaje(negocio: String, llave: String, banco: String, conImagen: Boolean = true): String =
        "Para pagarle a *$negocio*, desde la app de su banco envíe por Bre-B a esta llave:\n\n" +
        "*$llave*\n\n" +
        (if (conImagen) "O escanee el QR desde otro celular. " else "") +
        "Recibe: $banco."

    // Plantilla para enviar la llave a otro. Texto plano, sin asteriscos.
    fun mensajeLlave(negocio: String, llave: String, banco: String): String =
        "Hola, puede pagarme a $negocio con esta llave Bre-B:\n" +
        "$llave ($banco)\n" +
        "Desde la app de cualquier banco con Bre-B, en la opción de pagar con llave."
}
