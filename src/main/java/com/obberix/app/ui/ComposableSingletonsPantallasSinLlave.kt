/*
 * Holds fixed pieces of Compose UI as lambdas, which screens pass in as content slots: a row of
 * bank logos, the list of supported banks with a Bre-B note, small labels and icons, and two
 * confirmation cards. The lambdas keep no shared state and take no parameters beyond their scope
 * receiver, so each one renders the same layout whenever it is composed. Only pasoClaveCambiada
 * builds on another member here: it places a header and then hands contenidoClaveCambiada to
 * TarjSx, whose entry animation starts each time that step enters composition.
 */
package com.obberix.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.R
import com.obberix.app.ui.theme.Diseno

/**
 * Each member is a val in an object, so every lambda is created once and the same instance is
 * reused on every recomposition rather than a new one per call.
 */
internal object ComposableSingletonsPantallasSinLlave {
	/**
	 * The logo size is the smaller of 38 dp and the width left for eight logos after seven 5 dp
	 * gaps; at maxWidth 300 dp that is (300 − 35) / 8 ≈ 33.1 dp, while at 400 dp (45.6 dp) the 38
	 * dp cap applies.
	 */
	internal val filaLogosBancos: @Composable BoxWithConstraintsScope.() -> Unit = {
		val tam = minOf(38.dp, (maxWidth - 5.dp * 7) / 8)
		Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
		    // Each entry of BANCOS_A1 is destructured into a drawable and a name, and the name
		    // becomes the image's content description.
		    for ((logo, nombre) in BANCOS_A1) {
		        // sombraD comes before clip, so what it draws is not cut by the 11 dp rounded
		        // clip; background comes after clip, so the white fill takes the rounded shape
		        // behind the logo.
		        Image(
		            painter = painterResource(logo),
		            contentDescription = nombre,
		            modifier = Modifier.size(tam)
		                .sombraD(3.dp, RoundedCornerShape(11.dp), Color.Black, 0.25f)
		                .clip(RoundedCornerShape(11.dp))
		                .background(Color.White),
		        )
		    }
		}
	}

	/**
	 * Renders the same eight logos, in the same order, size and corner radius, as the Bre-B box
	 * inside contenidoBancos, all without a content description.
	 */
	internal val logosEntidadesBreB: @Composable FlowRowScope.() -> Unit = {
		listOf(
		    R.drawable.entidad_nequi,
		    R.drawable.entidad_bancolombia,
		    R.drawable.entidad_davivienda,
		    R.drawable.entidad_daviplata,
		    R.drawable.entidad_bbva,
		    R.drawable.entidad_banco_bogota,
		    R.drawable.entidad_dale,
		    R.drawable.banco_rappi,
		).forEach { res ->
		    Image(
		        painter = painterResource(res),
		        contentDescription = null,
		        modifier = Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)),
		    )
		}
	}

	internal val contenidoBancos: @Composable ColumnScope.() -> Unit = {
		CabSx("\u00bfRecibe sus pagos en alguno de estos bancos?", "Si la cuenta de su negocio es de uno de ellos, puede crear su cuenta en ObbeRix.")
		Column(modifier = Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
		    // Only Nequi passes destacado = true and the dark green color with the lightning icon;
		    // the other three share the same text, envelope icon and blue color.
		    OpcionBancoA2(R.drawable.banco_nequi, "Nequi Negocios", "Lo conecta usted mismo desde la app, en pocos minutos.", "Avisos al instante", IconosD.rayo, Diseno.verdeOscuro, destacado = true)
		    OpcionBancoA2(R.drawable.banco_bancolombia, "Bancolombia", "Por correo Gmail o iCloud. Lo hace usted, paso a paso.", "Solo con Gmail o iCloud", IconosC.sobre, Diseno.azul)
		    OpcionBancoA2(R.drawable.banco_bbva, "BBVA", "Por correo Gmail o iCloud. Lo hace usted, paso a paso.", "Solo con Gmail o iCloud", IconosC.sobre, Diseno.azul)
		    OpcionBancoA2(R.drawable.banco_rappi, "Rappi Cuenta", "Por correo Gmail o iCloud. Lo hace usted, paso a paso.", "Solo con Gmail o iCloud", IconosC.sobre, Diseno.azul)
		}
		// Recuadro aparte que muestra que con Bre-B le pueden pagar desde cualquier banco.
		Column(
		    modifier = Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp).fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0xFFE8F1FA))
		        .padding(horizontal = 16.dp, vertical = 14.dp),
		) {
		    // The 1 dp top padding on the icon nudges it down to line up with the first line of
		    // the 15 sp text.
		    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
		        Icon(IconosD.info, contentDescription = null, tint = Sx.infoTexto, modifier = Modifier.padding(top = 1.dp).size(20.dp))
		        // The ** pairs are passed through to conNegritas as markers around the phrases "su
		        // cuenta" and "cualquier banco".
		        Text(
		            conNegritas("Esto es solo para **su cuenta**. Sus clientes le pueden pagar desde **cualquier banco** con Bre-B:"),
		            fontSize = 15.sp, lineHeight = 22.sp, color = Sx.infoTexto,
		        )
		    }
		    // The 30 dp start padding equals the 20 dp icon plus the row's 10 dp spacing, so the
		    // logos line up under the text rather than under the icon.
		    FlowRow(
		        modifier = Modifier.padding(start = 30.dp, top = 10.dp),
		        horizontalArrangement = Arrangement.spacedBy(6.dp),
		        verticalArrangement = Arrangement.spacedBy(6.dp),
		    ) {
		        // FlowRow wraps the 30 dp logos onto extra lines when the box is too narrow,
		        // keeping 6 dp between them both across and down.
		        listOf(
		            R.drawable.entidad_nequi,
		            R.drawable.entidad_bancolombia,
		            R.drawable.entidad_davivienda,
		            R.drawable.entidad_daviplata,
		            R.drawable.entidad_bbva,
		            R.drawable.entidad_banco_bogota,
		            R.drawable.entidad_dale,
		            R.drawable.banco_rappi,
		        ).forEach { res ->
		            Image(
		                painter = painterResource(res),
		                contentDescription = null,
		                modifier = Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)),
		            )
		        }
		    }
		    // Uses the same 30 dp indent as the logos so "y más" sits under them.
		    Text(
		        "y más",
		        modifier = Modifier.padding(start = 30.dp, top = 6.dp),
		        fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Sx.infoTexto,
		    )
		}

		Row(
		    modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp).fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Sx.verdeFondo).padding(horizontal = 14.dp, vertical = 12.dp),
		    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
		) {
		    // This green row closes the column, after the bank options and the Bre-B box.
		    Icon(IconosD.escudo, contentDescription = null, tint = Sx.verdeTexto, modifier = Modifier.size(20.dp))
		    Text(
		        conNegritas("El dinero llega directo a su banco. ObbeRix **solo le avisa**."),
		        fontSize = 15.sp, lineHeight = 21.sp, color = Sx.verdeTexto,
		    )
		}
	}

	/**
	 * The second string carries ** markers, handed to CabSx unchanged.
	 */
	internal val cabeceraBancoAunNo: @Composable () -> Unit = {
		CabSx("Su banco a\u00fan no est\u00e1", "D\u00e9jenos sus datos y **le escribimos por WhatsApp** cuando podamos avisarle los pagos de su banco.")
	}

	/**
	 * The country prefix is fixed text; nothing here reads or changes it.
	 */
	internal val prefijoPais: @Composable () -> Unit = {
		Text("+57", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Sx.gris)
	}

	/**
	 * Renders nothing, for a slot that needs a value but no content.
	 */
	internal val contenidoVacio: @Composable () -> Unit = {}

	/**
	 * Its RowScope receiver lets it fill a slot whose content is laid out in a Row.
	 */
	internal val textoCerrar: @Composable RowScope.() -> Unit = {
		Text("Cerrar", fontWeight = FontWeight.ExtraBold)
	}

	/**
	 * The 24 dp icon is centered in a 40 dp box, leaving 8 dp around it inside the 12 dp rounded
	 * corners.
	 */
	internal val iconoLlave: @Composable () -> Unit = {
		Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(Sx.azulClaro), contentAlignment = Alignment.Center) {
		    Icon(IconosD.llave, contentDescription = null, tint = Diseno.azul, modifier = Modifier.size(24.dp))
		}
	}

	/**
	 * The check icon is 34 dp, half of the 68 dp circle; the texts below start from the column's
	 * alignment and the message is centered with TextAlign.Center.
	 */
	internal val contenidoSolicitudRecibida: @Composable ColumnScope.() -> Unit = {
		Box(modifier = Modifier.size(68.dp).clip(CircleShape).background(Sx.verdeFondo), contentAlignment = Alignment.Center) {
		    Icon(IconosD.chulo, contentDescription = null, tint = Diseno.verde, modifier = Modifier.size(34.dp))
		}
		Text("Recibimos su solicitud", modifier = Modifier.padding(top = 12.dp), fontSize = 22.sp, fontWeight = FontWeight.Black, color = Diseno.navy)
		Text(
		    "Si los datos corresponden a una cuenta, ObbeRix lo contactará al celular registrado.",
		    modifier = Modifier.padding(top = 8.dp),
		    fontSize = 16.sp, lineHeight = 24.sp, color = Sx.grisOscuro, textAlign = TextAlign.Center,
		)
		Row(modifier = Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
		    Icon(IconosD.reloj, contentDescription = null, tint = Sx.gris, modifier = Modifier.size(18.dp))
		    Text("Lunes a sábado, de 9:00 a. m. a 6:00 p. m.", fontSize = 15.sp, color = Sx.gris)
		}
	}

	/**
	 * remember keeps the Animatable across recompositions so the scale is not reset to 0.4 on
	 * every frame; LaunchedEffect(Unit) starts the animation once per entry into composition, so
	 * it plays again from 0.4 only when this content leaves and comes back.
	 */
	internal val contenidoClaveCambiada: @Composable ColumnScope.() -> Unit = {
		// Anima la escala del círculo de éxito (0.4 → 1.0) al entrar.
		val escala = remember { Animatable(0.4f) }
		LaunchedEffect(Unit) { escala.animateTo(1f, tween(500, easing = FastOutSlowInEasing)) }

		Box(
		    modifier = Modifier.size(88.dp).scale(escala.value)        // el "pop"
		        .sombraD(10.dp, CircleShape, Diseno.verde, 0.35f)        // la sombra
		        .clip(CircleShape).background(Diseno.verde),
		    contentAlignment = Alignment.Center,
		) {
		    // Because scale is applied first in the chain, sombraD and the green circle grow
		    // together from 0.4 to full size, while Modifier.scale leaves the 88 dp layout size
		    // unchanged so the texts below do not move.
		    Icon(IconosD.chulo, contentDescription = null, tint = Color.White, modifier = Modifier.size(46.dp))
		}
		Text(
		    "¡Listo! Su contraseña quedó cambiada",
		    modifier = Modifier.padding(top = 16.dp),
		    fontSize = 22.sp, lineHeight = 26.sp, fontWeight = FontWeight.Black, color = Diseno.navy,
		    textAlign = TextAlign.Center,
		)
		Text(
		    "Desde ahora entre con su documento y su contraseña nueva.",
		    modifier = Modifier.padding(top = 8.dp),
		    fontSize = 16.sp, lineHeight = 24.sp, color = Sx.grisMedio,
		    textAlign = TextAlign.Center,
		)
		InfoSx(
		    IconosD.celular,
		    "Este celular quedará conectado para avisarle los pagos.",
		    arriba = 16.dp,
		)
		Text(
		    "Si usa ObbeRix en otro celular, entre de nuevo allí con su contraseña nueva.",
		    modifier = Modifier.padding(top = 12.dp),
		    fontSize = 15.sp, lineHeight = 22.sp, color = Sx.grisMedio,
		    textAlign = TextAlign.Center,
		)
	}

	/**
	 * The header is placed before the card in the same column; null is passed as Cab2Sx's first
	 * argument, and the card gets grande = true with contenidoClaveCambiada as its content.
	 */
	internal val pasoClaveCambiada: @Composable ColumnScope.() -> Unit = {
		Cab2Sx(null, "Recuperar acceso", IconosD.candado, "Contraseña cambiada", "Ya puede entrar a su cuenta.")
		TarjSx(grande = true, contenidoClaveCambiada)
	}
}
