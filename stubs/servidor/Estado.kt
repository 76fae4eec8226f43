/*
 * Stand-in for the ObbeRix server (which can't be had here): its in-memory state.
 * Accounts, sessions, businesses, sellers, payments, messages and requests live only in this
 * process; nothing is seeded. See ServidorObberix.kt and the README's "Stand-ins" section.
 */
package com.obberix.stubs.servidor

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Hora de Colombia: en ella se cuentan los días de los pagos y del plan. */
val ZONA: ZoneId = ZoneId.of("America/Bogota")
private val azar = SecureRandom()

/** [n] letras y números al azar, sin los que se confunden (0/O, 1/I). */
fun alAzar(n: Int, letras: String = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"): String =
    String(CharArray(n) { letras[azar.nextInt(letras.length)] })

fun bytesAlAzar(n: Int): ByteArray = ByteArray(n).also { azar.nextBytes(it) }

fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

fun fecha(i: Instant): String = i.atZone(ZONA).toLocalDate().toString()
fun hora(i: Instant): String = i.atZone(ZONA).format(DateTimeFormatter.ofPattern("HH:mm"))

/** Un error que el servidor responde como JSON: `{"error": ..., ...extra}` con el [codigo] HTTP. */
class Falla(val codigo: Int, val error: String?, val extra: JSONObject = JSONObject()) : Exception(error)

/** Un plan de la tabla de precios. */
data class Plan(val id: String, val nombre: String, val precio: Long, val dispositivos: Int, val para: String)

class Cuenta(
    val id: Long, val documento: String, var claveHash: String, var nombre: String,
    var telefono: String, var correo: String?, val registradaEn: Instant,
    val codigoRecomendar: String, val referidaPor: Long?,
    var versionPolitica: String, var versionTerminos: String,
) {
    var foto: ByteArray? = null
    var fotoVersion = 0
    var plan = "basico"
    /** Último día pagado (hora de Colombia). Solo lo mueve una llamada de prueba. */
    var pagadoHasta: LocalDate? = null
    var suspendida = false
    /** El aviso "ya pagué": cuándo llegó y por qué valor. Queda en revisión. */
    var yaPague: Pair<Instant, Long>? = null
    /** Cambio de plan pendiente: (plan, "subir"|"bajar"). */
    var solicitudPlan: Pair<String, String>? = null
    val pagosPlan = mutableListOf<PagoPlanS>()
    var fallos = 0
    var bloqueadaHasta: Instant? = null
    var recuperacion: Pair<String, Instant>? = null
    var eliminacion: String? = null
}

class PagoPlanS(val id: Long, val periodo: String, val pagadoEn: Instant, val monto: Long, val plan: String)

class Sesion(
    val id: Long, val token: String, val cuentaId: Long, var puntoId: Long?, val rol: String,
    val vendedorId: Long?, val modelo: String?, val instalacion: String?, val desde: Instant,
) {
    var ultimoUso: Instant = desde
    var ultimoReporte: Instant? = null
    val credencial: String = alAzar(32)
}

class Banco(
    val banco: String, val nombre: String, val medio: String, val nombreNequi: String?,
    val correo: String?, val cuenta: String?, val ruta: String,
) {
    var suena = true
    var ultimoAviso: Instant? = null
}

class SolicitudB(
    val id: Long, val banco: String, val nombre: String, val medio: String, val nombreNequi: String?,
    val correo: String?, val proveedor: String?, val tarjeta: String?, val reemplaza: String?, val tieneNequi: Boolean?,
) {
    val codigo = "B" + alAzar(6)
    var estado = "configurando"
    var ayuda = false
    var configuradoEn: Instant? = null
    var pruebaMonto: Long? = null
    var pruebaRecibido: Instant? = null
    var pruebaPagador: String? = null
}

class Punto(val id: Long, val cuentaId: Long, var nombre: String, val creadoEn: Instant) {
    var nequiSolicitado: String? = null
    var nequiNombre: String? = null
    var direccion: String? = null
    var barrio: String? = null
    var ciudad: String? = null
    var tipo: String? = null
    var tipoOtro: String? = null
    var nombreVoz: String? = null
    /** Contacto cuando no es el propietario: nombre, teléfono, correo. */
    var contacto: Triple<String, String, String>? = null
    var foto: ByteArray? = null
    var fotoVersion = 0
    var anuncia = true
    val bancos = mutableListOf<Banco>()
    var solicitud: SolicitudB? = null
    /** "banco/ruta" → contenido del QR. */
    val qr = linkedMapOf<String, String>()
}

class VendedorS(
    val id: Long, val cuentaId: Long, var nombre: String, var telefono: String,
    var codigo: String, var codigoVence: Instant, var accesoHasta: Instant?, var puntos: List<Long>,
) {
    var vigente = true
    /** Si ya se entró con la llave: desde entonces vale hasta [accesoHasta], no hasta [codigoVence]. */
    var usada = false
}

/** Código de activación de un dueño para un negocio; se gasta al usarse. */
class CodigoS(val codigo: String, val cuentaId: Long, val puntoId: Long?, val vence: Instant)

class PagoS(
    val id: Long, val puntoId: Long, val monto: Long, val pagador: String, val banco: String,
    val momento: Instant, val mensaje: String?, val anunciar: Boolean,
) {
    var confirmadoEn: Instant? = null
    /** texto, autor, en */
    var nota: Triple<String, String, Instant>? = null
}

class MensajeS(
    val id: Long, val cuentaId: Long?, val titulo: String, val parrafos: List<String>,
    val importante: Boolean, val accion: String?, val boton: String?, val soloDuenos: Boolean, val desde: Instant,
) { val leidoPor = mutableSetOf<Long>() }

class SolicitudS(
    val codigo: String, val cuentaId: Long, val tema: String, val negocio: String?, val texto: String, val creadaEn: Instant,
) {
    var estado = "recibida"
    var enProcesoEn: Instant? = null
    var resueltaEn: Instant? = null
    var respuesta: String? = null
    var cerradaPorUsted = false
    var nueva = false
    var novedadEn: Instant? = null
}

/** La versión que se ofrece como actualización, con su APK y su manifiesto sin la firma de la app. */
class Actualizacion(val versionCode: Int, val versionName: String, val notas: String, val apk: ByteArray) {
    val datos: String = java.util.Base64.getEncoder().encodeToString(JSONObject()
        .put("formato", 1).put("paquete", "com.obberix.avisos").put("canal", "punto")
        .put("versionCode", versionCode).put("versionName", versionName).put("minSdk", 26)
        .put("sha256", sha256(apk)).put("tamano", apk.size).put("certificado", sha256(bytesAlAzar(32)))
        .put("notas", notas).toString().toByteArray())
    /** No hay llave de la app aquí: la firma son bytes al azar, y el Verificador de la app la rechaza. */
    val firma: String = java.util.Base64.getEncoder().encodeToString(bytesAlAzar(72))
}

/** Un valor o el null de JSON. */
fun nulo(v: Any?): Any = v ?: JSONObject.NULL
fun <T> lista(xs: Iterable<T>, f: (T) -> Any): JSONArray = JSONArray().also { a -> xs.forEach { a.put(f(it)) } }
