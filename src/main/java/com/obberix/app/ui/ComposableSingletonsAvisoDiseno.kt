/*
 * Holds two fixed composables for a notice: a small rounded gray bar and an example hint line.
 * Each is created once on the object and shared by all callers.
 */
package com.obberix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsAvisoDiseno {

	/**
	 * Modifier order matters here. Padding comes first, so the 10 and 14 dp gaps stay outside the
	 * 44 by 5 dp fill. Clip comes before background, so the gray fill gets the 3 dp rounded
	 * corners.
	 */
	@kotlin.jvm.JvmField
	internal val avisoBarraPlaceholder: @Composable () -> Unit = {
						Box(
					Modifier
						.padding(top = 10.dp, bottom = 14.dp)
						.size(width = 44.dp, height = 5.dp)
						.clip(RoundedCornerShape(3.dp))
						.background(Color(0xFFE2E8EE))
				)
					}

	@kotlin.jvm.JvmField
	internal val avisoEjemploText: @Composable () -> Unit = {
		Text(
			"Ejemplo: pagó 2 panes y una gaseosa",
			color = Sx.pista,
			fontSize = 16.sp,
		)
	}

}
