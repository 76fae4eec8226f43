package com.obberix.app.util

import com.obberix.app.logica.QrBreB
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImagenQrTest {

    private fun tlv(id: String, v: String) = id + "%02d".format(v.length) + v

    private fun conCrc(cuerpo: String): String {
        val base = cuerpo + "6304"
        return base + QrBreB.crc(base.toByteArray(Charsets.UTF_8))
    }

    private fun escanear(contenido: String, invertir: Boolean = false): String? {
        val bmp = ImagenQr.bitmap(contenido)
        val pixeles = IntArray(bmp.width * bmp.height)
        bmp.getPixels(pixeles, 0, bmp.width, 0, 0, bmp.width, bmp.height)
        // This flips RGB and keeps alpha: white 0xFFFFFFFF becomes 0xFF000000.
        if (invertir) for (i in pixeles.indices) pixeles[i] = pixeles[i] xor 0x00FFFFFF
        return QrBreB.buscar(pixeles, bmp.width, bmp.height)
    }

    @Test
    fun elQrDibujadoSeLeeDeVuelta() {
        val qr = conCrc(tlv("00", "01") + tlv("26", tlv("00", "CO.COM.NEQ.LLA") + tlv("01", "@tienda")) + tlv("59", "Tienda Ana"))
        // leer takes the key from 01 inside 26 and the name from 59, as built above.
        assertEquals(QrBreB.Lectura("@tienda", "Tienda Ana"), QrBreB.leer(escanear(qr)))
        // An inverted QR (light on dark) is read on the second try.
        assertEquals(qr, escanear(qr, invertir = true))
    }

    @Test
    fun unContenidoConTildesLlevaSusBytesUtf8() {
        val qr = conCrc(tlv("00", "01") + tlv("26", tlv("00", "CO.COM.NEQ.LLA") + tlv("01", "@cafe")) + tlv("59", "Café Niño"))
        // The drawn bytes are those the CRC was taken over, so another reader gets the same CRC.
        assertArrayEquals(qr.toByteArray(Charsets.UTF_8), escanear(qr)!!.toByteArray(Charsets.ISO_8859_1))
    }
}
