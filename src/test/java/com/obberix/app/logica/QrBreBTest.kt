package com.obberix.app.logica

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class QrBreBTest {

    /** Un campo EMV; [bytes] cuenta el largo en bytes UTF-8 en vez de caracteres. */
    private fun tlv(id: String, v: String, bytes: Boolean = false) =
        id + "%02d".format(if (bytes) v.toByteArray(Charsets.UTF_8).size else v.length) + v

    /** Cierra la carga con el campo 63 y su CRC sobre los bytes UTF-8. */
    private fun conCrc(cuerpo: String): String {
        // The CRC covers everything up to and including the 6304 tag and length.
        val base = cuerpo + "6304"
        return base + QrBreB.crc(base.toByteArray(Charsets.UTF_8))
    }

    /**
     * A merchant template where sub-field 00 holds the system id and 01 the key or account.
     */
    private fun llave(sistema: String, valor: String, id: String = "26") =
        tlv(id, tlv("00", "CO.COM.$sistema") + tlv("01", valor))

    /**
     * EMV payload format indicator 01 and point of initiation 11.
     */
    private val inicio = tlv("00", "01") + tlv("01", "11")

    @Test
    fun crcEsCcittFalse() {
        // 123456789 is the usual check input, and 29B1 is its CRC-16/CCITT-FALSE.
        assertEquals("29B1", QrBreB.crc("123456789".toByteArray()))
    }

    @Test
    fun leeLaLlaveYElTitularDeUnQrBreB() {
        val qr = conCrc(inicio + llave("NEQ.LLA", "@tienda.ana") + tlv("53", "170") + tlv("59", "  Tienda   Ana "))
        // The holder's name is trimmed, and its inner spaces collapse.
        assertEquals(QrBreB.Lectura("@tienda.ana", "Tienda Ana"), QrBreB.leer(qr))
    }

    @Test
    fun rechazaQrDanadosConValorONoBreB() {
        val bueno = conCrc(inicio + llave("NEQ.LLA", "3001234567") + tlv("59", "Ana"))
        // Flipping the lowest CRC bit leaves the rest of the payload intact.
        val crcMalo = "%04X".format(bueno.takeLast(4).toInt(16) xor 1)
        assertEquals("qr_invalido", QrBreB.leer(bueno.dropLast(4) + crcMalo).error)
        assertEquals("qr_invalido", QrBreB.leer(null).error)
        // The first 29 characters cut the payload off before its CRC.
        assertEquals("qr_invalido", QrBreB.leer(bueno.take(29)).error)
        // A control character inside the key rejects the whole QR.
        assertEquals("qr_invalido", QrBreB.leer(conCrc(inicio + llave("NEQ.LLA", "300\n1234567"))).error)
        // A header cut short makes the whole text unparseable.
        assertNull(QrBreB.campos("0002010"))
        // Field 54 carries an amount, and a QR with a set amount is refused.
        assertEquals("con_valor", QrBreB.leer(conCrc(inicio + llave("NEQ.LLA", "3001234567") + tlv("54", "5000.00"))).error)
        // A template with an unknown system id is not Bre-B.
        assertEquals("no_es_breb", QrBreB.leer(conCrc(inicio + tlv("26", tlv("00", "CO.COM.NEQ.OTRO") + tlv("01", "x")) + tlv("59", "Ana"))).error)
        // Templates outside 26..51 are not looked at.
        assertEquals("no_es_breb", QrBreB.leer(conCrc(inicio + llave("NEQ.LLA", "3001234567", id = "52") + tlv("59", "Ana"))).error)
        // A name with no letters is dropped.
        assertNull(QrBreB.leer(conCrc(inicio + llave("NEQ.LLA", "3001234567") + tlv("59", "1234"))).titular)
    }

    @Test
    fun laCuentaSoloSirveSiNoHayLlave() {
        assertEquals("0012345", QrBreB.leer(conCrc(inicio + llave("BCO.CU", "0012345") + tlv("59", "Ana"))).llave)
        assertEquals("no_es_breb", QrBreB.leer(conCrc(inicio + llave("BCO.CU", "0000000") + tlv("59", "Ana"))).error)
        // A key found later replaces the account found earlier.
        val ambos = conCrc(inicio + llave("BCO.CU", "0012345", "26") + llave("NEQ.LLA", "@ana", "27"))
        assertEquals("@ana", QrBreB.leer(ambos).llave)
    }

    @Test
    fun aceptaElCrcSobreUtf8OSobreLatin1() {
        val utf8 = conCrc(inicio + llave("NEQ.LLA", "@cafe") + tlv("59", "Café Niño"))
        assertEquals(QrBreB.Lectura("@cafe", "Café Niño"), QrBreB.leer(utf8))
        // The same payload with byte lengths, as a reader gets it when it takes the UTF-8 bytes as latin-1.
        val bytes = conCrc(inicio + llave("NEQ.LLA", "@cafe") + tlv("59", "Café Niño", bytes = true))
        // Each accented letter becomes two characters here, and re-encoding as latin-1 gives back
        // the exact bytes the CRC was taken over.
        val latin1 = String(bytes.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)
        assertEquals("@cafe", QrBreB.leer(latin1).llave)
    }

    @Test
    fun mensajesParaCompartirLaLlave() {
        assertEquals(
            "Para pagarle a *Tienda*, desde la app de su banco envíe por Bre-B a esta llave:\n\n*@tienda*\n\n" +
                "Recibe: Rappi Cuenta.",
            QrBreB.mensaje("Tienda", "@tienda", QrBreB.nombreBanco("rappi"), conImagen = false),
        )
        // An unknown bank code falls back to the name given, or to the code itself.
        assertEquals("Banco X", QrBreB.nombreBanco("x", "Banco X"))
        assertEquals("x", QrBreB.nombreBanco("x"))
    }
}
