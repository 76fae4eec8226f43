/*
 * Verifies an update in three stages that share no state. manifiesto checks that a Base64 JSON
 * manifest is signed by any given EC key and fits this app, channel, version and SDK. archivo
 * checks the downloaded file's length and SHA-256 against that manifest. paquete checks the APK's
 * package, version and certificate against the manifest and the installed app. Callers get
 * DatosVersion only from a Valido manifiesto, so manifiesto has to come before the other two.
 */
package com.obberix.app.actualizacion

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import org.json.JSONObject

/**
 * Tres capas de verificación de una actualización:
 *
 *  1. Manifiesto: firma ECDSA sobre los bytes exactos del JSON.
 *  2. Archivo:   tamaño + SHA-256 contra lo declarado en la capa 1.
 *  3. Paquete:   nombre, versión y certificado del APK contra lo instalado.
 */
internal object Verificador {

    /**
     * Valido carries the parsed manifest data, and Invalido carries a Spanish reason meant for
     * display.
     */
    sealed class Resultado {
        data class Valido(val datos: DatosVersion) : Resultado()
        data class Invalido(val motivo: String) : Resultado()
    }

    /**
     * Verifica contra cada llave conocida y acepta con que una firme.
     */
    fun manifiesto(
        datosB64: String,
        firmaB64: String,
        llaves: List<String>,
        paquete: String,
        canal: String,
        versionActual: Int,
        sdk: Int,
    ): Resultado {
        val datos = try {
            Base64.getDecoder().decode(datosB64)
        } catch (e: IllegalArgumentException) {
            return Resultado.Invalido("manifiesto ilegible")
        }
        val firma = try {
            Base64.getDecoder().decode(firmaB64)
        } catch (e: IllegalArgumentException) {
            return Resultado.Invalido("firma ilegible")
        }

        // The signature covers the decoded bytes, and it is checked before any JSON parsing, so an
        // unsigned body is never parsed; an empty key list always fails here.
        val firmado = llaves.any { firmaValida(datos, firma, it) }
        if (!firmado) return Resultado.Invalido("firma no válida")

        // The opt getters return defaults for absent fields instead of throwing, so absent hashes
        // or size are caught by the checks below; minSdk falls back to 26, and hex fields are
        // lowercased to match the output of sha256.
        val juzgado = try {
            val obj = JSONObject(String(datos, Charsets.UTF_8))
            // Formato cerrado: cualquier formato distinto de 1 se rechaza.
            if (obj.optInt("formato") != 1) return Resultado.Invalido("formato desconocido")
            DatosVersion(
                paquete = obj.optString("paquete"),
                canal = obj.optString("canal"),
                versionCode = obj.optInt("versionCode"),
                versionName = obj.optString("versionName"),
                minSdk = obj.optInt("minSdk", 26),
                sha256 = obj.optString("sha256").lowercase(),
                tamano = obj.optLong("tamano"),
                certificado = obj.optString("certificado").lowercase(),
                notas = obj.optString("notas"),
            )
        } catch (e: Exception) {
            return Resultado.Invalido("manifiesto ilegible")
        }

        when {
            juzgado.paquete != paquete -> return Resultado.Invalido("es de otra app (${juzgado.paquete})")
            juzgado.canal != canal -> return Resultado.Invalido("es de otro canal (${juzgado.canal})")
            juzgado.versionCode <= versionActual -> return Resultado.Invalido("no es más nueva que la instalada")
            juzgado.minSdk > sdk -> return Resultado.Invalido("requiere un Android más nuevo")
            !HEX64.matches(juzgado.sha256) || !HEX64.matches(juzgado.certificado) ->
                return Resultado.Invalido("datos de integridad incompletos")
            juzgado.tamano <= 0 || juzgado.tamano > MAX_TAMANO ->
                return Resultado.Invalido("tamaño no válido")
        }
        return Resultado.Valido(juzgado)
    }

    /**
     * Any failure, such as a bad Base64 key, a non-EC key or a malformed signature, returns false
     * so that manifiesto moves on to the next key.
     */
    private fun firmaValida(datos: ByteArray, firma: ByteArray, llaveB64: String): Boolean = try {
        val llave = KeyFactory.getInstance("EC").generatePublic(
            X509EncodedKeySpec(Base64.getDecoder().decode(llaveB64.trim()))
        )
        Signature.getInstance("SHA256withECDSA").apply {
            initVerify(llave)
            update(datos)
        }.verify(firma)
    } catch (e: Exception) {
        false
    }

    fun archivo(apk: File, d: DatosVersion): Resultado {
        if (!apk.exists()) return Resultado.Invalido("no se descargó")
        // The length check runs before the hash, so a truncated download fails without reading the
        // whole file.
        if (apk.length() != d.tamano) return Resultado.Invalido("descarga incompleta")
        if (sha256(apk) != d.sha256) return Resultado.Invalido("el archivo no coincide con el publicado")
        return Resultado.Valido(d)
    }

    /**
     * Streams the file in 64 KiB chunks rather than loading it whole, and returns 64 lowercase hex
     * characters, the same form that HEX64 requires of the manifest.
     */
    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // For each byte, %02x yields exactly two digits, with Byte values taken unsigned, so 10
        // becomes "0a" and -1 becomes "ff".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun paquete(
        d: DatosVersion,
        paqueteApk: String?,
        versionApk: Long?,
        certificadosApk: List<String>,
        certificadosInstalada: List<String>,
    ): Resultado {
        if (paqueteApk == null) return Resultado.Invalido("Android no pudo leer el archivo")
        if (paqueteApk != d.paquete) return Resultado.Invalido("el archivo es de otra app")
        // A null versionApk never equals a Long, so it fails here as well.
        if (versionApk != d.versionCode.toLong()) return Resultado.Invalido("el archivo no es la versión anunciada")
        // El certificado declarado debe estar entre los de la app instalada.
        if (d.certificado !in certificadosInstalada) return Resultado.Invalido("firmado por otra llave")
        // If certificadosApk is empty, this comparison is skipped; otherwise the declared
        // certificate must appear among the APK's certificates too.
        if (certificadosApk.isNotEmpty() && d.certificado !in certificadosApk) {
            return Resultado.Invalido("firmado por otra llave")
        }
        return Resultado.Valido(d)
    }

    /**
     * Matches exactly 64 lowercase hex characters, the length of a hex SHA-256 digest, and is
     * applied to both sha256 and certificado.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")

    // Tamaño máximo admitido para el APK: 200 MiB.
    private const val MAX_TAMANO = 200L * 1024 * 1024
}
