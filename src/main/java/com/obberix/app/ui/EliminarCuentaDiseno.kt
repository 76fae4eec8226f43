package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.model.SolicitudEliminar
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel

/** Las razones que se ofrecen para irse: clave para el servidor y texto. */
private val RAZONES_EL = listOf(
    "precio" to "Me sale muy caro",
    "no_uso" to "Ya no lo uso",
    "cierre" to "Cerré mi negocio",
    "fallas" to "No me funcionó bien",
    "otra" to "Otra razón",
)

/**
 * Pedir que se elimine la cuenta: la razón, un comentario y la contraseña. ObbeRix la elimina al
 * cumplirse el plazo que responde; si es por el precio, antes se ofrecen los planes.
 */
@Composable
fun EliminarCuentaD(viewModel: MainViewModel, onVolver: () -> Unit, onPlan: () -> Unit) {
    var razon by rememberSaveable { mutableStateOf<String?>(null) }
    var detalle by rememberSaveable { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var hecha by remember { mutableStateOf<SolicitudEliminar?>(null) }
    BackHandler(onBack = onVolver)

    Column(Modifier.fillMaxSize().background(Diseno.fondo)) {
        EncabezadoPantalla("Eliminar mi cuenta", IconosC.alerta, onVolver)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(start = 12.dp, end = 12.dp, bottom = 24.dp)) {
            val solicitud = hecha
            if (solicitud != null) {
                Seccion("Recibimos su solicitud") {
                    Text(
                        (solicitud.codigo?.let { "Su solicitud es la $it. " } ?: "") +
                            "Su cuenta, sus negocios y sus pagos se eliminan" +
                            (solicitud.plazo?.let { " el ${Formato.fechaBonita(it)}" } ?: " pronto") +
                            ". Hasta ese día puede escribirnos para deshacerla.",
                        color = Diseno.texto, fontSize = 16.sp, lineHeight = 23.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    BotonSecundarioD("Volver", onClick = onVolver)
                }
                return@Column
            }
            Seccion("Antes de irse") {
                Text(
                    "Se eliminan su cuenta, sus negocios, sus vendedores y todos sus pagos guardados; los " +
                        "celulares dejan de anunciar. No se puede deshacer después del plazo.",
                    color = Diseno.texto, fontSize = 16.sp, lineHeight = 23.sp,
                )
                BotonOutline("Ver planes más baratos", onPlan)
            }
            Seccion("¿Por qué se va?") {
                RAZONES_EL.forEach { (k, texto) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(razon == k, role = Role.RadioButton) { razon = k }.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(razon == k, null)
                        Text(texto, Modifier.padding(start = 8.dp), color = Diseno.texto, fontSize = 16.sp)
                    }
                }
                if (razon == "precio") {
                    Text(
                        "Hay planes desde menos precio y sus descuentos por recomendar.",
                        Modifier.padding(top = 4.dp).clickable(onClick = onPlan),
                        color = Diseno.azul, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    )
                }
                OutlinedTextField(
                    detalle, { detalle = it.take(500) }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("Cuéntenos más (opcional)") }, minLines = 2,
                )
            }
            Seccion("Confirme con su contraseña") {
                OutlinedTextField(
                    clave, { clave = it; error = null }, Modifier.fillMaxWidth(),
                    label = { Text("Contraseña") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    isError = error != null,
                    supportingText = error?.let { { Text(it, color = Diseno.rojo) } },
                )
                Spacer(Modifier.height(8.dp))
                BotonRojoNg(if (viewModel.enviandoEliminar) "Enviando\u2026" else "Sí, eliminar mi cuenta") {
                    when {
                        razon == null -> error = "Escoja por qué se va."
                        clave.isEmpty() -> error = "Escriba su contraseña."
                        else -> viewModel.pedirEliminarCuenta(clave, razon, detalle.trim()) { s, e ->
                            if (s != null) hecha = s
                            // A server refusal arrives as "HTTP <code> <error>".
                            else error = when {
                                e.orEmpty().endsWith("clave_incorrecta") -> "La contraseña no es correcta."
                                e.orEmpty().startsWith("HTTP 429") || e.orEmpty().endsWith("demasiados_intentos") ->
                                    "Demasiados intentos. Espere unos minutos."
                                e.orEmpty().startsWith("HTTP") -> "No se pudo enviar. Intente de nuevo."
                                else -> e
                            }
                        }
                    }
                }
            }
        }
    }
}
