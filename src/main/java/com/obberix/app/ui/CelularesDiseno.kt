package com.obberix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.network.ApiObberix
import com.obberix.app.ui.theme.Diseno
import com.obberix.app.util.Formato
import com.obberix.app.viewmodel.MainViewModel
import kotlinx.coroutines.delay

/** Etiquetas de la tarjeta del dispositivo actual: título y una píldora verde “Usted está aquí”. */
private val EtiquetasDispositivo: @Composable FlowRowScope.() -> Unit = {
    Text(
        "ESTE DISPOSITIVO", color = Diseno.azul,
        fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.6.sp,
    )
    Text(
        "Usted está aquí",
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Color(0xFFDCFCE7))
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = Color(0xFF15803D), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
    )
}

/**
 * GrisCe is used as it stands; the label is sized at 16 sp ExtraBold, a step above the 13 sp
 * device labels, so an empty account row reads as the row's main value.
 */
private val SinCuentaTexto: @Composable () -> Unit = {
    Text("No cuenta", color = GrisCe, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
}

/**
 * Los celulares con sesión abierta en la cuenta, contra el cupo del plan; el dueño cierra la de
 * cualquiera que no sea este. Con el cupo lleno, lleva a los planes.
 */
@Composable
fun CelularesD(viewModel: MainViewModel, onVolver: () -> Unit, onPlan: () -> Unit) {
    var cerrar by remember { mutableStateOf<ApiObberix.Celular?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(aviso) { if (aviso != null) { delay(2800); aviso = null } }
    LaunchedEffect(Unit) { viewModel.cargarCelulares() }
    BackHandler(onBack = onVolver)

    Box(Modifier.fillMaxSize().background(Diseno.fondo)) {
        Column(Modifier.fillMaxSize()) {
            EncabezadoPantalla("Celulares", IconosD.celular, onVolver)
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(start = 12.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                val c = viewModel.celulares
                if (c == null) {
                    UiUtil.CargandoCuadro()
                } else {
                    val cupo = c.cupo
                    Text(
                        if (cupo != null) "Usa ${c.usados} de $cupo celulares de su plan." else "Tiene ${c.usados} celulares con sesión.",
                        Modifier.padding(top = 14.dp), color = Diseno.navy, fontSize = 18.sp, fontWeight = FontWeight.Black,
                    )
                    if (cupo != null && c.usados >= cupo) {
                        TextoSmall("Ya no entran más celulares: cierre uno que no use o pase a un plan con más.")
                        BotonOutline("Ver planes", onPlan)
                    }
                    c.lista.forEach { cel -> TarjetaCe(cel) { cerrar = cel } }
                }
            }
        }
        aviso?.let { AvisoCortoD(it, Modifier.align(Alignment.BottomCenter)) }
    }

    cerrar?.let { cel ->
        AlertDialog(
            onDismissRequest = { cerrar = null },
            containerColor = Color.White,
            title = { Text("¿Cerrar la sesión de ${cel.nombre}?") },
            text = { Text("Ese celular deja de ver y anunciar los pagos. Para volver a entrar necesita una llave o la contraseña.", fontSize = 16.sp) },
            confirmButton = {
                TextButton({
                    cerrar = null
                    viewModel.cerrarCelular(cel.id) { aviso = it ?: "Sesión cerrada." }
                }, content = confirmCloseLabel())
            },
            dismissButton = { TextButton({ cerrar = null }) { Text("Cancelar") } },
        )
    }
}

/** Un celular: quién es, su modelo, desde cuándo y su último reporte; si cuenta en el cupo, se puede cerrar. */
@Composable
private fun TarjetaCe(cel: ApiObberix.Celular, onCerrar: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White).padding(14.dp),
    ) {
        if (cel.esteCelular) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = EtiquetasDispositivo)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    cel.nombre + if (cel.rol == "vendedor") " · vendedor" else "",
                    color = Diseno.navy, fontSize = 17.sp, fontWeight = FontWeight.Black,
                )
                Text(if (cel.web) "Panel web" else cel.modelo ?: "Celular", color = grisC, fontSize = 15.sp)
                cel.desde?.let { Text("Entró el ${Formato.dia(it) ?: it}", color = GrisCe, fontSize = 14.sp) }
                Text("Último reporte: ${Formato.haceCuanto(cel.ultimoReporte)}", color = GrisCe, fontSize = 14.sp)
            }
            when {
                // Las sesiones del panel web y los puestos libres no cuentan en el cupo.
                cel.web || cel.libre -> SinCuentaTexto()
                !cel.esteCelular -> Pastilla("Cerrar", Diseno.rojo, onCerrar)
            }
        }
    }
}
