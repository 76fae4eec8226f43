package com.obberix.app.config

import android.content.Context
import com.obberix.app.BuildConfig
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Lo que el celular guarda de sí mismo. Los secretos (llave del punto, llave del
 * vendedor, credencial de diagnóstico) se guardan cifrados con [Credenciales]; el
 * resto (nombre del punto, modo de aviso…) se guarda tal cual.
 */
class Configuracion(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("obberix", Context.MODE_PRIVATE)

    /** La dirección del servidor; si no se guardó otra, la que trae la app ([URL_POR_DEFECTO]). */
    var servidor: String; get() = prefs.getString(SERVIDOR, null) ?: URL_POR_DEFECTO; set(v) = prefs.edit().putString(SERVIDOR, v).apply()

    // ─── Secretos: se guardan cifrados ─
    //
    // Lo leído se recuerda en [cache] junto al texto cifrado del que salió, así
    // no se descifra en cada lectura mientras el valor guardado no cambie.
    private fun leerLlave(clave: String): String? {
        // A missing key returns null before the cache is consulted. A removed value is therefore
        // never served from memory, even when a removal path leaves its cache entry behind.
        val guardado = prefs.getString(clave, null) ?: return null
        // En caliente: si el cifrado guardado no cambió, sale de la memoria.
        val previa = cache[clave]
        // The cached plain text is used only if the stored ciphertext equals the one it came from.
        // Any write made outside this cache changes the ciphertext, which forces a fresh decrypt.
        if (previa != null) {
            val (cifrado, texto) = previa
            if (cifrado == guardado) return texto
        }
        return when (val l = Credenciales.leer(guardado)) {
            is Credenciales.Lectura.Bien -> l.texto.also { cache[clave] = guardado to it }
            // Texto plano de una versión vieja: se cifra en el acto y se devuelve
            // el texto.
            is Credenciales.Lectura.SinCifrar -> { guardarLlave(clave, l.texto); l.texto }
            // Quedó solo el texto cifrado y ya no se puede descifrar: se olvida
            // y, si era una llave de sesión, se deja dicho por qué.
            Credenciales.Lectura.Perdida -> {
                // This uses apply, unlike guardarLlave. The key and the exit message are queued
                // together in one edit. Null is returned at once, whether or not the write has
                // reached disk.
                val ed = prefs.edit().remove(clave)
                // Only the two session tokens leave a message. A lost vendor key or diagnostic
                // credential is dropped silently.
                if (clave == TOKEN_RECEPTOR || clave == TOKEN_PUNTO) {
                    ed.putString(
                        MENSAJE_SALIDA,
                        if (clave == TOKEN_RECEPTOR) "Por seguridad, vuelva a activar el receptor. Los SMS pendientes se conservan."
                        else "Por seguridad, vuelva a iniciar sesión en este celular.",
                    )
                }
                ed.apply()
                cache.remove(clave)
                null
            }
        }
    }

    private fun guardarLlave(clave: String, valor: String?) {
        // commit, no apply: el cambio queda en disco antes de seguir.
        if (valor == null) { prefs.edit().remove(clave).commit(); cache.remove(clave) }
        else {
            // The cache is updated only after commit returns. Memory never holds a value whose
            // ciphertext differs from the one in prefs.
            val cifrado = Credenciales.cifrar(valor)
            prefs.edit().putString(clave, cifrado).commit()
            cache[clave] = cifrado to valor
        }
    }

    var tokenPunto: String?; get() = leerLlave(TOKEN_PUNTO); set(v) = guardarLlave(TOKEN_PUNTO, v)
    // La lectura siempre da null; se conserva el setter para poder escribir o
    // borrar la llave guardada.
    var tokenReceptor: String?; get() = null; set(v) = guardarLlave(TOKEN_RECEPTOR, v)
    // llave_vendedor se guarda cifrada (con migración sobre la marcha en [leerLlave]).
    var llaveVendedor: String?; get() = leerLlave(LLAVE_VENDEDOR); set(v) = guardarLlave(LLAVE_VENDEDOR, v)
    var credencialDiagnostico: String?; get() = leerLlave(CREDENCIAL_DIAGNOSTICO); set(v) = guardarLlave(CREDENCIAL_DIAGNOSTICO, v)

    /** Identificador de esta instalación: un UUID que se crea la primera vez que se pide. */
    val instalacion: String
        get() {
            // The generated id is stored, so later calls return the same value instead of making a
            // new UUID each time.
            var id = prefs.getString(INSTALACION, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                prefs.edit().putString(INSTALACION, id).apply()
            }
            return id
        }

    var nombrePunto: String?; get() = prefs.getString(NOMBRE_PUNTO, null); set(v) = prefs.edit().putString(NOMBRE_PUNTO, v).apply()
    /**
     * Defaults to "dueno", so esDueno is true for any punto whose role was never stored.
     */
    var rolPunto: String?; get() = prefs.getString(ROL_PUNTO, "dueno"); set(v) = prefs.edit().putString(ROL_PUNTO, v).apply()
    var puntoId: Long; get() = prefs.getLong(PUNTO_ID, 0L); set(v) = prefs.edit().putLong(PUNTO_ID, v).apply()
    var nombreReceptor: String?; get() = prefs.getString(NOMBRE_RECEPTOR, null); set(v) = prefs.edit().putString(NOMBRE_RECEPTOR, v).apply()

    // Cuándo se corta el acceso de este punto (milisegundos). 0 = sin corte.
    var venceEnPunto: Long; get() = prefs.getLong(VENCE_EN_PUNTO, 0L); set(v) = prefs.edit().putLong(VENCE_EN_PUNTO, v).apply()

    // Si el punto se nombra en voz alta; es el valor de respaldo de [decirNegocio].
    var nombrarPunto: Boolean; get() = prefs.getBoolean(NOMBRAR_PUNTO, false); set(v) = prefs.edit().putBoolean(NOMBRAR_PUNTO, v).apply()

    var modoAviso: ModoAviso
        get() = ModoAviso.entries.firstOrNull { it.clave == prefs.getString(MODO_AVISO, null) } ?: ModoAviso.VOZ
        set(v) = prefs.edit().putString(MODO_AVISO, v.clave).apply()

    var velocidadVoz: VelocidadVoz
        get() = VelocidadVoz.entries.firstOrNull { it.clave == prefs.getString(VELOCIDAD_VOZ, null) } ?: VelocidadVoz.NORMAL
        set(v) = prefs.edit().putString(VELOCIDAD_VOZ, v.clave).apply()

    var vozAvisos: String; get() = prefs.getString(VOZ_AVISOS, null) ?: "telefono"; set(v) = prefs.edit().putString(VOZ_AVISOS, v).apply()
    var sonidoPago: String; get() = prefs.getString(SONIDO_PAGO, null) ?: "monedas"; set(v) = prefs.edit().putString(SONIDO_PAGO, v).apply()

    // Registro de los mensajes que ya se anunciaron.
    var mensajesSonados: String?; get() = prefs.getString(MENSAJES_SONADOS, null); set(v) = prefs.edit().putString(MENSAJES_SONADOS, v).apply()

    // Si el aviso de voz menciona quién pagó.
    var decirQuien: Boolean; get() = prefs.getBoolean(DECIR_QUIEN, true); set(v) = prefs.edit().putBoolean(DECIR_QUIEN, v).apply()

    // Si el aviso dice el nombre del negocio, tal como se escogió a mano;
    // null si nunca se escogió (y entonces manda [nombrarPunto], ver [decirNegocio]).
    var decirNegocioEscogido: Boolean?
        get() = if (prefs.contains(DECIR_NEGOCIO)) prefs.getBoolean(DECIR_NEGOCIO, false) else null
        set(v) { prefs.edit().apply { if (v == null) remove(DECIR_NEGOCIO) else putBoolean(DECIR_NEGOCIO, v) }.apply() }

    /** Lo que se aplica de verdad: lo escogido; si nunca se escogió, [nombrarPunto]. */
    val decirNegocio: Boolean
        get() = decirNegocioEscogido ?: nombrarPunto

    /**
     * Defaults to true. Remote control is on until it is turned off explicitly.
     */
    var controlRemoto: Boolean; get() = prefs.getBoolean(CONTROL_REMOTO, true); set(v) = prefs.edit().putBoolean(CONTROL_REMOTO, v).apply()

    var actualizacionObligada: Boolean; get() = prefs.getBoolean(ACTUALIZACION_OBLIGADA, false); set(v) = prefs.edit().putBoolean(ACTUALIZACION_OBLIGADA, v).apply()

    // Por qué se cerró la sesión, para decírselo al usuario.
    var mensajeSalida: String?; get() = prefs.getString(MENSAJE_SALIDA, null); set(v) = prefs.edit().putString(MENSAJE_SALIDA, v).apply()

    // ¿El acceso de este punto ya se cortó? Solo si hay fecha de corte y ya pasó.
    val accesoVencido: Boolean
        get() = esPunto && venceEnPunto in 1..System.currentTimeMillis()

    var cursorPagos: String?; get() = prefs.getString(CURSOR_PAGOS, null); set(v) = prefs.edit().putString(CURSOR_PAGOS, v).apply()

    // Los pagos ya vistos con esta llave; se borran en [olvidarPunto].
    var pagosVistos: String
        get() = prefs.getString(PAGOS_VISTOS, "") ?: ""
        set(v) = prefs.edit().putString(PAGOS_VISTOS, v).apply()

    /** Los remitentes de SMS que se leen; si no hay lista guardada, solo "890806". */
    var remitentes: Set<String>
        get() = prefs.getStringSet(REMITENTES, null) ?: setOf("890806")
        set(v) = prefs.edit().putStringSet(REMITENTES, v).apply()

    // Marcas de salud de la subida: la última subida buena y el último contacto
    // con el servidor.
    var ultimaSubidaOk: Long; get() = prefs.getLong(ULTIMA_SUBIDA_OK, 0L); set(v) = prefs.edit().putLong(ULTIMA_SUBIDA_OK, v).apply()
    var ultimoContactoServidor: Long; get() = prefs.getLong(ULTIMO_CONTACTO, 0L); set(v) = prefs.edit().putLong(ULTIMO_CONTACTO, v).apply()

    // Cuándo entró el último SMS y qué dijo el último error (recortado a 120
    // caracteres).
    var ultimoSmsRecibido: Long; get() = prefs.getLong(ULTIMO_SMS, 0L); set(v) = prefs.edit().putLong(ULTIMO_SMS, v).apply()
    /**
     * Null stays null. A 300-character message is stored as its first 120 characters.
     */
    var ultimoError: String?; get() = prefs.getString(ULTIMO_ERROR, null); set(v) = prefs.edit().putString(ULTIMO_ERROR, v?.take(120)).apply()

    /**
     * Each call reads the encrypted token through leerLlave. This means esDueno, accesoVencido and
     * activada all depend on it being readable.
     */
    val esPunto: Boolean get() = !tokenPunto.isNullOrBlank()
    val esDueno: Boolean get() = esPunto && rolPunto == "dueno"
    // Siempre falso: [tokenReceptor] ya no se lee.
    val esReceptor: Boolean get() = !tokenReceptor.isNullOrBlank()
    val activada: Boolean get() = esPunto || esReceptor

    /**
     * Quita el punto del aparato: su token, sus datos y lo ya leído, y deja el
     * mensaje de salida. La llave del vendedor también se borra, salvo que se
     * pida conservarla.
     */
    fun olvidarPunto(mensaje: String? = null, conservarLlave: Boolean = false) {
        // El token primero, también de la caché.
        cache.remove(TOKEN_PUNTO)
        // putString with null removes MENSAJE_SALIDA, so calling without a message clears any
        // earlier one.
        val ed = prefs.edit()
            .remove(TOKEN_PUNTO)
            .remove(NOMBRE_PUNTO)
            .remove(ROL_PUNTO)
            .remove(PUNTO_ID)
            .remove(CURSOR_PAGOS)
            .remove(PAGOS_VISTOS)
            .remove(VENCE_EN_PUNTO)
            .remove(NOMBRAR_PUNTO)
            .remove(PUNTOS_PERMITIDOS)
            .putString(MENSAJE_SALIDA, mensaje)
        // The cache entry goes together with the pref. A kept key stays both on disk and in
        // memory.
        if (!conservarLlave) {
            ed.remove(LLAVE_VENDEDOR)
            cache.remove(LLAVE_VENDEDOR)
        }
        // commit, no apply: el borrado queda en disco antes de volver.
        ed.commit()
    }

    /** Los puntos que esta llave puede usar; vacío si no hay lista guardada. */
    var puntosPermitidos: Set<Long>
        get() = prefs.getString(PUNTOS_PERMITIDOS, null)
            ?.split(",")?.mapNotNull { it.toLongOrNull() }?.toSet()
            ?: emptySet()
        set(v) = prefs.edit().putString(
            PUNTOS_PERMITIDOS, v.joinToString(","),
        ).apply()

    /**
     * Neither key exists at first, so pospuestaVersion is 0 and any other version gives true.
     * Example: version 42 is postponed at time t. At t+23h the method returns false, and from
     * t+24h (86,400,000 ms) it returns true.
     */
    fun debeAvisarActualizacion(version: Int, ahora: Long = System.currentTimeMillis()): Boolean {
        val pospuestaVersion = prefs.getInt("actualizacion_pospuesta_version", 0)
        val pospuestaEn = prefs.getLong("actualizacion_pospuesta_en", 0L)
        // Se vuelve a avisar con otra versión o cuando pasó un día desde que se pospuso.
        return pospuestaVersion != version || ahora - pospuestaEn >= 24 * 60 * 60 * 1000L
    }

    /**
     * The version and the time are written in the same edit. debeAvisarActualizacion never sees
     * one without the other.
     */
    fun posponerAvisoActualizacion(version: Int, ahora: Long = System.currentTimeMillis()) {
        prefs.edit()
            .putInt("actualizacion_pospuesta_version", version)
            .putLong("actualizacion_pospuesta_en", ahora)
            .apply()
    }

    /** Hace una escritura chica con commit para que lo pendiente quede en disco. */
    fun asegurarEnDisco() {
        // commit writes synchronously. This flushes the prefs to disk before returning, which
        // apply does not guarantee.
        prefs.edit().putLong("asegurado_en", System.currentTimeMillis()).commit()
    }

    /** Olvida la llave del receptor y deja el mensaje de salida. */
    fun olvidarReceptor(mensaje: String? = null) {
        // Clearing the cache as well keeps the in-memory map from holding the receptor's plain
        // text after the key is gone.
        cache.remove(TOKEN_RECEPTOR)
        prefs.edit()
            .remove(TOKEN_RECEPTOR)
            .putString(MENSAJE_SALIDA, mensaje)
            .apply()
    }

    /** Borra las claves de roles de versiones anteriores (admin y receptor). */
    fun limpiarRolesAntiguos() {
        // The cache entry for TOKEN_RECEPTOR is left in place. Reads still return null because the
        // pref itself is missing.
        prefs.edit()
            .remove("token_admin").remove("nombre_admin")
            .remove("ultimo_pago_id")
            .also { ed -> ed.remove(TOKEN_RECEPTOR) }
            .apply()
    }

    /**
     * The cache lives in the companion, so every Configuracion instance shares it.
     * ConcurrentHashMap allows reads and writes from several threads.
     */
    companion object {
        /** La dirección del servidor que trae la app. */
        const val URL_POR_DEFECTO = BuildConfig.SERVIDOR
        // Compartida por todas las instancias: texto cifrado guardado → texto claro.
        private val cache = ConcurrentHashMap<String, Pair<String, String>>()
        private const val SERVIDOR = "servidor"

        const val TOKEN_PUNTO = "token_punto"
        const val TOKEN_RECEPTOR = "token_receptor"
        const val LLAVE_VENDEDOR = "llave_vendedor"
        const val INSTALACION = "instalacion"
        const val CREDENCIAL_DIAGNOSTICO = "credencial_diagnostico"
        const val NOMBRE_PUNTO = "nombre_punto"
        const val ROL_PUNTO = "rol_punto"
        const val PUNTO_ID = "punto_id"
        const val NOMBRE_RECEPTOR = "nombre_receptor"
        const val NOMBRAR_PUNTO = "nombrar_punto"
        const val VENCE_EN_PUNTO = "vence_en_punto"
        const val MODO_AVISO = "modo_aviso"
        const val VELOCIDAD_VOZ = "velocidad_voz"
        const val VOZ_AVISOS = "voz_avisos"
        const val SONIDO_PAGO = "sonido_pago"
        const val MENSAJES_SONADOS = "mensajes_sonados"
        const val DECIR_QUIEN = "decir_quien"
        const val DECIR_NEGOCIO = "decir_negocio"
        const val CONTROL_REMOTO = "control_remoto"
        const val ACTUALIZACION_OBLIGADA = "actualizacion_obligada"
        const val MENSAJE_SALIDA = "mensaje_salida"
        const val CURSOR_PAGOS = "cursor_pagos"
        const val PAGOS_VISTOS = "pagos_vistos"
        const val ULTIMA_REVISION_BANDEJA = "ultima_revision_bandeja"
        const val REMITENTES = "remitentes"
        const val ULTIMA_SUBIDA_OK = "ultima_subida_ok"
        const val ULTIMO_CONTACTO = "ultimo_contacto_servidor"
        const val ULTIMO_SMS = "ultimo_sms_recibido"
        const val ULTIMO_ERROR = "ultimo_error"
        const val PUNTOS_PERMITIDOS = "puntos_permitidos"
    }

    /** Cuándo se revisó la bandeja por última vez. */
    var ultimaRevisionBandeja: Long; get() = prefs.getLong(ULTIMA_REVISION_BANDEJA, 0L); set(v) = prefs.edit().putLong(ULTIMA_REVISION_BANDEJA, v).apply()

    /** Dónde están voces.json y los archivos de las voces; si no se guardó otra, la que trae la app. */
    var servidorVoces: String
        get() = prefs.getString("servidor_voces", null) ?: "https://app.voces-pagos.example/voces/obberix"
        set(v) = prefs.edit().putString("servidor_voces", v).apply()
}
