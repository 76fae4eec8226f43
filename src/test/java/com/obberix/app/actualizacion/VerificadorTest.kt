/*
 * Drives Verificador's three checks with EC P-256 key pairs generated in the test. manifiesto
 * takes a Base64 body, a signature and the accepted public keys, then checks the fields against
 * package "com.obberix.app", channel "estable", installed version 11 and SDK 30. archivo compares
 * a downloaded file with the size and digest the manifest declares. paquete compares the installed
 * package's version and certificate digests with it. Each refusal is told apart by its exact
 * motivo text.
 */
package com.obberix.app.actualizacion

import com.obberix.app.actualizacion.Verificador.Resultado
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class VerificadorTest {

    @get:Rule val carpeta = TemporaryFolder()

    // Keys made here for the test only (EC P-256, as Verificador reads them).
    private fun par(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val propia = par()
    private val ajena = par()
    private val b64 = Base64.getEncoder()
    private fun publica(p: KeyPair) = b64.encodeToString(p.public.encoded)

    private val hash = "ab".repeat(32)
    private val cert = "cd".repeat(32)

    /**
     * The defaults pass every manifest check: versionCode 12 is above the installed 11, minSdk 26
     * is within SDK 30, and tamano 4 matches the four-byte "abcd" file used below. The cambios
     * block alters one field before the body is serialized.
     */
    private fun datos(cambios: JSONObject.() -> Unit = {}) = JSONObject()
        .put("formato", 1).put("paquete", "com.obberix.app").put("canal", "estable")
        .put("versionCode", 12).put("versionName", "1.2").put("minSdk", 26)
        .put("sha256", hash.uppercase()).put("tamano", 4).put("certificado", cert).put("notas", "")
        .apply(cambios).toString().toByteArray()

    private fun firmar(bytes: ByteArray, p: KeyPair) =
        Signature.getInstance("SHA256withECDSA").run { initSign(p.private); update(bytes); b64.encodeToString(sign()) }

    private fun verificar(bytes: ByteArray, firma: String, llaves: List<String> = listOf(publica(propia))) =
        Verificador.manifiesto(b64.encodeToString(bytes), firma, llaves, "com.obberix.app", "estable", 11, 30)

    /**
     * A Valido result fails here with a ClassCastException, so each use also asserts that the
     * result was refused.
     */
    private fun motivo(r: Resultado) = (r as Resultado.Invalido).motivo

    @Test
    fun aceptaElManifiestoFirmadoPorUnaLlaveConocida() {
        val bytes = datos()
        // A malformed key beside the right one does not stop the check.
        val r = verificar(bytes, firmar(bytes, propia), listOf("no-es-llave", publica(ajena), publica(propia)))
        val d = (r as Resultado.Valido).datos
        assertEquals(12, d.versionCode)
        assertEquals(hash, d.sha256)
    }

    @Test
    fun rechazaUnaFirmaQueNoCorresponde() {
        val bytes = datos()
        assertEquals("firma no válida", motivo(verificar(bytes, firmar(bytes, ajena))))
        val alterados = datos { put("versionCode", 13) }
        // The body changed after signing no longer matches the signature made over the original
        // bytes.
        assertEquals("firma no válida", motivo(verificar(alterados, firmar(bytes, propia))))
        assertEquals("firma no válida", motivo(verificar(bytes, firmar(bytes, propia), emptyList())))
        // "%%" cannot be read as Base64, which gives its own reason, apart from a signature that
        // decodes but does not verify.
        assertEquals("firma ilegible", motivo(verificar(bytes, "%%")))
    }

    @Test
    fun unManifiestoBienFirmadoAunDebeSerDeEstaAppYMasNuevo() {
        fun con(cambios: JSONObject.() -> Unit) = datos(cambios).let { motivo(verificar(it, firmar(it, propia))) }
        assertEquals("formato desconocido", con { put("formato", 2) })
        assertEquals("es de otra app (com.otra)", con { put("paquete", "com.otra") })
        assertEquals("es de otro canal (beta)", con { put("canal", "beta") })
        // Equal to the installed 11 is refused, so versionCode must be strictly greater.
        assertEquals("no es más nueva que la instalada", con { put("versionCode", 11) })
        assertEquals("requiere un Android más nuevo", con { put("minSdk", 31) })
        assertEquals("datos de integridad incompletos", con { remove("certificado") })
        // One byte over 200 MiB is refused.
        assertEquals("tamaño no válido", con { put("tamano", 200L * 1024 * 1024 + 1) })
    }

    @Test
    fun elArchivoYElPaqueteDebenSerLosDeclarados() {
        val apk = carpeta.newFile("app.apk").apply { writeText("abcd") }
        val d = (verificar(datos(), firmar(datos(), propia)) as Resultado.Valido).datos
        // The declared digest is not the digest of "abcd", so the file is refused even though its
        // size matches.
        assertEquals("el archivo no coincide con el publicado", motivo(Verificador.archivo(apk, d)))
        val bien = d.copy(sha256 = Verificador.sha256(apk))
        assertTrue(Verificador.archivo(apk, bien) is Resultado.Valido)
        // Digest correct but declared size 5 against 4 bytes on disk.
        assertEquals("descarga incompleta", motivo(Verificador.archivo(apk, bien.copy(tamano = 5))))
        assertEquals("no se descargó", motivo(Verificador.archivo(carpeta.root.resolve("no.apk"), bien)))

        assertTrue(Verificador.paquete(d, "com.obberix.app", 12, emptyList(), listOf(cert)) is Resultado.Valido)
        // The third argument is the version found in the file. null, or any value other than the
        // announced 12, is refused.
        assertEquals("el archivo no es la versión anunciada", motivo(Verificador.paquete(d, "com.obberix.app", null, emptyList(), listOf(cert))))
        assertEquals("firmado por otra llave", motivo(Verificador.paquete(d, "com.obberix.app", 12, emptyList(), listOf(hash))))
        // A foreign digest in the fourth list refuses the package even when the fifth holds the
        // declared certificate.
        assertEquals("firmado por otra llave", motivo(Verificador.paquete(d, "com.obberix.app", 12, listOf(hash), listOf(cert))))
    }
}
