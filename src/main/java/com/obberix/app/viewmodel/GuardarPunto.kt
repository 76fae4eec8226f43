package com.obberix.app.viewmodel

import com.obberix.app.logica.FormularioPunto
import com.obberix.app.model.DatosPunto
import com.obberix.app.model.PuntoCuenta
import kotlin.jvm.internal.Ref

/** Guardar lo que el formulario del punto trajo: agregarlo si no tenia id, o cambiar solo lo que se toco. Al agregar, deja el id del punto nuevo en [nuevo] y devuelve el par que trajo el servidor; al modificar, devuelve null. */
suspend fun MainViewModel.guardarPunto(id: Long?, token: String, datos: DatosPunto, anterior: PuntoCuenta?, nuevo: Ref.ObjectRef<Long>): Pair<Long, String>? {
    // A null id means a new point; any other id means the existing point is modified.
    if (id == null) {
        val (punto, clave) = api.agregarPunto(token, datos)
        // The new id goes out through the Ref, because the return value already carries the pair
        // from the server.
        nuevo.element = punto.id
        // The pair the server returned goes back to the caller, and the new point's id leaves
        // through nuevo.
        return clave
    }
    // Only the fields that differ from the previous point are sent.
    api.modificarPunto(token, id, FormularioPunto.cambios(datos, anterior))
    // nuevo is left untouched, and null tells the caller that no point was created.
    return null
}
