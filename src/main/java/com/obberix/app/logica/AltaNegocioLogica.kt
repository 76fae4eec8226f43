package com.obberix.app.logica

import com.obberix.app.model.DatosPunto

/**
 * Validates the business registration and works out the assistant's route and the progress bar
 * text.
 */
object AltaNegocioLogica {

    /**
     * Checked after keeping only digits, so "310 555 1234" passes. A "+57" prefix gives 12 digits
     * and fails.
     */
    private val CELULAR = Regex("^3\\d{9}$") // 10 dígitos, empieza en 3

    fun estadoDatos(a: AltaNegocio) = EstadoDatos(
        okNombre = a.nombre.trim().length >= 3,
        okCiudad = a.ciudad.trim().length >= 2,
        okDireccion = a.direccion.trim().length >= 5,
        okTipo = a.tipo != null,
        // "otro" exige que especifique
        okOtro = a.tipo != "otro" || a.tipoOtro.trim().length >= 3,
    )

    /**
     * Every check is computed even when yo is true. The caller decides whether the contact
     * checks apply.
     */
    fun estadoContacto(a: AltaNegocio) = EstadoContacto(
        yo = !a.otra,
        // el nombre de la persona, con 2+ palabras
        okNombre = a.contactoNombre.trim().split(Regex("\\s+"))
            .count { it.isNotEmpty() } >= 2,
        okCelular = a.contactoTelefono.filter { it.isDigit() }.matches(CELULAR),
        autoriza = a.autoriza,
    )

    /** Datos del punto a partir del alta. */
    fun datos(a: AltaNegocio) = DatosPunto(
        nombre = a.nombre.trim(),
        direccion = a.direccion.trim(),
        barrio = a.barrio.trim(),
        ciudad = a.ciudad.trim(),
        contactoDelPropietario = !a.otra,
        contactoNombre = if (a.otra) a.contactoNombre.trim() else "",
        contactoTelefono = if (a.otra) a.contactoTelefono.filter { it.isDigit() } else "",
        autorizacionTercero = a.otra && a.autoriza,
        conTipo = true,
        tipo = a.tipo,
        tipoOtro = if (a.tipo == "otro") a.tipoOtro.trim() else null,
    )

    /** Ruta del asistente: los pasos en orden. */
    fun ruta(
        nuevo: Boolean,
        tarjeta: Boolean,
        banco: String?,
        medio: String?,
        tiene: Boolean?,
        proveedor: String? = null,
    ): List<String> {
        // Pasos de correo según el proveedor: iCloud va aparte.
        val correoOk = when (proveedor) {
            "icloud" -> listOf("correo", "icloud", "prueba")
            else -> listOf("correo", "gmailModo", "gmailPermiso", "gmailFiltro", "prueba")
        }

        // The card route ignores nuevo and banco, so it never includes the registration or bank
        // steps.
        if (tarjeta) {
            // Con tarjeta: por SMS solo nombre, número y prueba; si no, los pasos de correo.
            return if (medio == "sms") listOf("nombre", "numero", "prueba") else correoOk
        }
        // Only a new business starts with the registration steps ("datos", "contacto").
        val inicio = if (nuevo) listOf("datos", "contacto") else emptyList()
        val pasoBanco = listOf("banco")
        return when {
            // No bank chosen yet is routed like Nequi by a non-mail channel, so the bar shows the
            // longest likely route.
            banco == null || banco == "nequi" -> when {
                // Nequi por correo: elige el medio y sigue con los pasos de correo.
                banco == "nequi" && medio == "correo" -> inicio + pasoBanco + "medio" + correoOk
                // Sin banco o Nequi por otro medio: pasos del celular.
                else -> inicio + pasoBanco + "medio" + "tiene" +
                    "nombre" + (if (tiene == true) emptyList() else listOf("crear")) + "numero" + "prueba"
            }
            else -> inicio + pasoBanco + correoOk
        }
    }

    /** Atajo: la ruta de la pantalla, desde el estado del asistente. */
    fun ruta(a: AsistenteBanco): List<String> =
        ruta(a.nuevo, a.tarjeta != null, a.banco, a.medio, a.tiene, a.proveedor)

    /** Qué paso muestra la barra. Las pantallas pueden desviarse de la ruta:
     *  - `caso`/`necesito`: vuelven al paso guardado en `pasoAntes` (o a `banco`).
     *  - `confirmado`: se muestra como `numero`.
     *  - `seguro`: se muestra como `tiene`.
     */
    fun pasoVisible(a: AsistenteBanco): String = when (a.paso) {
        "caso" -> a.pasoAntes ?: "banco"
        "necesito" -> a.pasoAntes ?: "banco"
        "confirmado" -> "numero"
        "seguro" -> "tiene"
        else -> a.paso
    }

    /** Título grande de la barra: qué flujo es, no qué puso el usuario. */
    fun etiqueta(a: AsistenteBanco): String = when {
        // desdeNegocio forces the business label even when no card is set.
        a.tarjeta == null && !a.desdeNegocio ->
            if (a.nuevo) "AGREGAR NEGOCIO"
            else if (a.agregar) "AGREGAR BANCO"
            else if (a.cambia || a.reemplaza != null) "CAMBIAR BANCO"
            else "CONECTAR SU BANCO"
        else -> "MI NEGOCIO · AVISOS POR " + if (a.medio == "sms") "SMS" else "CORREO"
    }

    /**
     * Progress bar for the registration steps, using the route of a new business with nothing
     * chosen yet.
     */
    fun barraAlta(paso: String): Triple<String, Int, Int> {
        // With tiene null, "crear" is included, giving 9 steps: datos, contacto, banco, medio,
        // tiene, nombre, crear, numero, prueba.
        val ruta = ruta(true, false, null, null, null)
        // indexOf returns -1 for an unknown step, so i becomes 0 ("PASO 0 DE 9"). "contacto" gives
        // PASO 2 DE 9.
        val i = ruta.indexOf(paso) + 1
        return Triple("AGREGAR NEGOCIO · PASO $i DE ${ruta.size}", i, ruta.size)
    }

    /**
     * La barra: título, paso actual y total.
     */
    fun barra(a: AsistenteBanco, visible: String): Triple<String, Int, Int> {
        // Recomputed on every call, so the total follows the current choices of bank, channel and
        // tiene.
        val ruta = ruta(a)
        val i = ruta.indexOf(visible) + 1
        // i > 0 only when the visible step is on the route. Otherwise no step count is shown.
        return if (i > 0) Triple("${etiqueta(a)} · PASO $i DE ${ruta.size}", i, ruta.size)
        else if (visible == "otro" || visible == "otroListo") Triple("${etiqueta(a)} · OTRO BANCO", 0, 0)
        else Triple(etiqueta(a), 0, 0)
    }
}
