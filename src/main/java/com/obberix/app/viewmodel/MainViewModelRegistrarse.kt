/*
 * Registers a new point by adding the registration document, device info, the accepted policy and
 * terms versions and hashes, and an optional photo to the form JSON, then sending it on the IO
 * dispatcher. On success it stores the session with the role "dueno", clears the form, moves the
 * registration photo into the account photo and opens the session. API errors are mapped by code
 * to user messages, and any other exception becomes a connection message.
 */
package com.obberix.app.viewmodel

import android.util.Base64
import com.obberix.app.network.ApiObberix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Registro de un punto nuevo. Graba la sesión y entra directo. */
suspend fun MainViewModel.registrarse(
    datos: JSONObject,
    textoAceptado: ApiObberix.PoliticaDatos,
    terminosAceptados: ApiObberix.PoliticaDatos,
    foto: ByteArray?,
    alTerminar: (Boolean) -> Unit
) {
    registrando = true
    var exito = false
    // Declared outside the try so that sesionAbierta, after the try, can still read the account
    // and the sinPuntos flag.
    var activacion: ApiObberix.Activacion? = null
    try {
        datos.put("documento", documentoRegistro)
            .put("dispositivo", infoDispositivo())
            .put("versionPolitica", textoAceptado.version)
            .put("hashPolitica", textoAceptado.hash)
            .put("versionTerminos", terminosAceptados.version)
            .put("hashTerminos", terminosAceptados.hash)
        // NO_WRAP keeps the Base64 text on a single line with no embedded newlines inside the JSON
        // string.
        if (foto != null) datos.put("foto", Base64.encodeToString(foto, Base64.NO_WRAP))
        val dato = withContext(Dispatchers.IO) { api.registrarCuenta(datos) }
        activacion = dato
        // A missing puntoId is stored as 0L.
        guardarNegocio(
            token = dato.token, rol = "dueno",
            puntoId = dato.puntoId ?: 0L, nombre = dato.puntoNombre, vence = dato.venceEn,
            credencialDiagnostico = dato.credencialDiagnostico
        )
        formRegistro.clear()
        fotoRegistro?.let { foto ->
            fotoCuenta = foto
            // Falls back to -1 when the response has no account or no photo version.
            versionFotoCuenta = dato.cuenta?.fotoVersion ?: -1
        }
        fotoRegistro = null
        exito = true
    } catch (e: ApiObberix.ErrorApi) {
        error = (
            when (e.error) {
                "faltan_nombres", "falta_nombre" -> "Falta su nombre completo."
                "nombre_invalido" -> "Escriba su nombre completo con letras."
                "correo_invalido" -> "El correo no es válido."
                "documento_invalido" -> "La cédula o NIT no es válida (solo números)."
                "telefono_invalido" -> "El celular debe tener 10 dígitos y empezar por 3."
                "clave_invalida" -> "La contraseña debe tener mínimo 6 caracteres."
                "clave_debil" -> "Esa contraseña es muy fácil de adivinar. Use otra (no 123456 ni su cédula)."
                "falta_consentimiento" -> "Debe autorizar el tratamiento de sus datos para registrarse."
                "politica_desactualizada", "terminos_desactualizados" -> {
                    // Reloads the policy so the user can read the new version before accepting
                    // again and retrying.
                    cargarPolitica(true)
                    when (e.error) {
                        "terminos_desactualizados" -> "Los términos del servicio cambiaron. Léalos y vuelva a aceptarlos."
                        else -> "La política de datos cambió. Revise la versión nueva y autorice de nuevo."
                    }
                }
                "codigo_referido_invalido" -> "El código de quien lo recomendó no existe. Revíselo (SP y 6 números, por ejemplo SP345678) o déjelo vacío."
                "codigo_referido_propio" -> "Ese es su propio código de aliado. Déjelo vacío."
                "ya_registrado" -> "Esa cédula o NIT ya tiene cuenta. Vuelva al inicio y toque INICIAR COMO ADMINISTRADOR."
                "demasiados_intentos" -> "Demasiados intentos. Espere un rato y vuelva a intentar."
                "foto_invalida" -> "La foto no se pudo enviar. Pruebe con otra o sin foto."
                else -> "No se pudo registrar (${e.codigo}). Escríbanos por WhatsApp."
            }
        )
    } catch (_: Exception) {
        // Any other failure, such as a network or parsing error, is reported as a connection
        // problem.
        error = "No hay conexión con el servidor. Revise el internet."
    }
    registrando = false
    // sesionAbierta runs only on success, after registrando is cleared; a null sinPuntos counts as
    // false.
    if (exito) sesionAbierta(activacion?.cuenta, activacion?.sinPuntos == true)
    alTerminar(exito)
}
