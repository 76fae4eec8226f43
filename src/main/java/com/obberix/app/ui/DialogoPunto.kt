/*
 * Edits one business's name, address, type, spoken name and contact person in a form window. All
 * field values live in one local EdicionNg value that each edit replaces through a copy. Each
 * change also clears that field's error in the view model. Save builds a DatosPunto from that
 * value and hands it to MainViewModel.guardarPunto. Field errors come back from the view model as
 * a map keyed by field name, and the saving flag disables both buttons.
 */
package com.obberix.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.DatosPunto
import com.obberix.app.model.PuntoCuenta
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.ui.theme.estadoDesconectado
import com.obberix.app.viewmodel.MainViewModel

/**
 * Ventana para editar un negocio: nombre, dirección, tipo, quién lo atiende y cómo se dice su
 * nombre en los avisos. Guardar manda solo lo que cambió; los errores quedan junto a su campo.
 */
@Composable
fun DialogoPunto(viewModel: MainViewModel, punto: PuntoCuenta) {
    // Rebuilt only when a different business id arrives. Missing optional text becomes empty
    // strings. A business with no contact starts as "Yo", and one with a contact starts with the
    // authorization box already checked.
    var e by remember(punto.id) {
        mutableStateOf(
            EdicionNg(
                nombre = punto.nombre, ciudad = punto.ciudad.orEmpty(), direccion = punto.direccion.orEmpty(),
                barrio = punto.barrio.orEmpty(), tipo = punto.tipo, tipoOtro = punto.tipoOtro.orEmpty(),
                yo = punto.contacto == null, cnom = punto.contacto?.nombre.orEmpty(), ccel = punto.contacto?.telefono.orEmpty(),
                aut = punto.contacto != null, voz = punto.nombreVoz.orEmpty(),
            )
        )
    }
    // Lookups below use field-name keys. A key that is absent yields null, so that field shows no
    // error.
    val errores = viewModel.erroresPunto
    // Cada cambio borra el error de su campo.
    fun cambiar(campo: String, nuevo: EdicionNg) { e = nuevo; viewModel.limpiarErrorPunto(campo) }

    VentanaFormulario(
        "Datos del negocio",
        onCerrar = viewModel::cerrarVentanaPunto,
        botones = {
            BotonVentana("Cancelar", Modifier.weight(1f), enabled = !viewModel.guardandoPunto, onClick = viewModel::cerrarVentanaPunto)
            BotonVentana(if (viewModel.guardandoPunto) "Guardando…" else "Guardar", Modifier.weight(1f), relleno = true,
                enabled = !viewModel.guardandoPunto) {
                // Every edited field is sent, including values whose inputs are hidden: tipoOtro
                // when the type is not "otro", and the contact name and phone when "Yo" is chosen.
                // The email has no input here, so the business's current contact email is passed
                // through unchanged.
                viewModel.guardarPunto(
                    punto.id,
                    DatosPunto(
                        nombre = e.nombre, direccion = e.direccion, barrio = e.barrio, ciudad = e.ciudad,
                        contactoDelPropietario = e.yo, contactoNombre = e.cnom, contactoTelefono = e.ccel,
                        contactoCorreo = punto.contacto?.correo.orEmpty(), autorizacionTercero = e.aut,
                        conTipo = true, tipo = e.tipo, tipoOtro = e.tipoOtro,
                        nombreVoz = e.voz.takeIf { punto.conNombreVoz || it.isNotBlank() },
                    ),
                ) {}
            }
        },
    ) {
        Campo("Nombre del negocio", e.nombre, { cambiar("nombre", e.copy(nombre = it)) }, error = errores["nombre"])
        Campo("Dirección", e.direccion, { cambiar("direccion", e.copy(direccion = it)) }, error = errores["direccion"])
        Campo("Barrio", e.barrio, { cambiar("barrio", e.copy(barrio = it)) }, error = errores["barrio"])
        Campo("Ciudad", e.ciudad, { cambiar("ciudad", e.copy(ciudad = it)) }, error = errores["ciudad"])
        Text("Tipo de negocio", Modifier.padding(top = 12.dp), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        TiposNg(e.tipo) { cambiar("tipo", e.copy(tipo = it)) }
        // The free-text type appears only for the "otro" type. Its value stays in the edit state
        // when another type is picked.
        if (e.tipo == "otro") Campo("¿Qué tipo de negocio?", e.tipoOtro, { cambiar("tipoOtro", e.copy(tipoOtro = it)) }, error = errores["tipoOtro"])
        Campo("Cómo se dice en los avisos (opcional)", e.voz, { cambiar("nombreVoz", e.copy(voz = it)) }, error = errores["nombreVoz"])

        Text("¿Quién atiende el negocio?", Modifier.padding(top = 12.dp), color = Diseno.navy, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both pills write the same flag and clear the same error key,
            // "contactoDelPropietario".
            Pastilla("Yo", if (e.yo) Diseno.navy else grisTexto) { cambiar("contactoDelPropietario", e.copy(yo = true)) }
            Text(" ", fontSize = 8.sp)
            Pastilla("Otra persona", if (!e.yo) Diseno.navy else grisTexto) { cambiar("contactoDelPropietario", e.copy(yo = false)) }
        }
        // These inputs, and the authorization error, show only for a third-party contact.
        // Switching back to "Yo" hides them but keeps what was typed.
        if (!e.yo) {
            Campo("Nombre de quien atiende", e.cnom, { cambiar("contactoNombre", e.copy(cnom = it)) }, error = errores["contactoNombre"])
            Campo("Su celular", e.ccel, { cambiar("contactoTelefono", e.copy(ccel = it)) }, KeyboardType.Phone, errores["contactoTelefono"])
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(e.aut, { cambiar("autorizacionTercero", e.copy(aut = it)) })
                Text("Esa persona autorizó que ObbeRix guarde sus datos.", color = Diseno.texto, fontSize = 15.sp)
            }
            errores["autorizacionTercero"]?.let { Text(it, color = estadoDesconectado, fontSize = 14.sp) }
        }
        // Errors not tied to one field arrive under the "general" key and show below the whole
        // form.
        errores["general"]?.let { Text(it, Modifier.padding(top = 8.dp), color = estadoDesconectado, fontSize = 15.sp) }
    }
}
