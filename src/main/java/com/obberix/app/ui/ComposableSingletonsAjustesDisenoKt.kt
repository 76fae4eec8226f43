package com.obberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obberix.app.ui.theme.Diseno

/**
 * Lambdas composables estáticas de la pantalla de ajustes (encabezado y diálogo de
 * tratamiento de datos), creadas una sola vez.
 */
internal object `ComposableSingletons$AjustesDisenoKt` {

    val `lambda$-1433904341`: @Composable () -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1433904341, false
        ) { composer: Composer, changed: Int ->
            sourceInformation(composer, "C146@8550L28:AjustesDiseno.kt#1so8mo")
            // Runs the body unless the low two bits equal 2, meaning nothing changed and no
            // recomposition is forced; bit 0 is passed on as the force flag.
            if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                if (isTraceInProgress()) {
                    // The key given here must match the one passed to composableLambdaInstance so
                    // trace events line up with this lambda.
                    traceEventStart(
                        -1433904341,
                        changed,
                        -1,
                        "com.obberix.app.ui.ComposableSingletons\$AjustesDisenoKt.lambda\$-1433904341.<anonymous> (AjustesDiseno.kt:146)"
                    )
                }
                Text(
                    text = "Tratamiento de datos",
                )
                // Closes the trace event opened above; both checks must stay paired or the trace
                // is left unbalanced.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                // Skipping keeps the previous output and the slot table in step without
                // re-emitting the Text.
                composer.skipToGroupEnd()
            }
        } as @Composable () -> Unit

    /**
     * This is created once with a fixed key, so every composition reuses the same lambda instance
     * instead of allocating a new one.
     */
    val `lambda$617728786`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            617728786, false
        ) { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C153@8954L14:AjustesDiseno.kt#1so8mo")
            // Mask 17 covers bit 0 and bit 4. The body is skipped only when the masked value is
            // exactly 16; any other value, including a forced recomposition, runs the body.
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        617728786,
                        changed,
                        -1,
                        "com.obberix.app.ui.ComposableSingletons\$AjustesDisenoKt.lambda\$617728786.<anonymous> (AjustesDiseno.kt:153)"
                    )
                }
                Text(text = "Cerrar")
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as @Composable RowScope.() -> Unit

    /**
     * This follows the same skip rule as the "Cerrar" lambda, but with its own key, so the two are
     * tracked as separate groups.
     */
    val `lambda$-624685035`: @Composable RowScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -624685035, false
        ) { _: RowScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C154@9097L18:AjustesDiseno.kt#1so8mo")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -624685035,
                        changed,
                        -1,
                        "com.obberix.app.ui.ComposableSingletons\$AjustesDisenoKt.lambda\$-624685035.<anonymous> (AjustesDiseno.kt:154)"
                    )
                }
                Text(text = "Reintentar")
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as @Composable RowScope.() -> Unit

    /**
     * The ColumnScope receiver is unused, so the skip check only looks at the flags under mask 17.
     */
    val `lambda$-1969112265`: @Composable ColumnScope.() -> Unit =
        androidx.compose.runtime.internal.composableLambdaInstance(
            -1969112265, false
        ) { _: ColumnScope, composer: Composer, changed: Int ->
            sourceInformation(composer, "C89@4094L174:AjustesDiseno.kt#1so8mo")
            if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -1969112265,
                        changed,
                        -1,
                        "com.obberix.app.ui.ComposableSingletons\$AjustesDisenoKt.lambda\$-1969112265.<anonymous> (AjustesDiseno.kt:89)"
                    )
                }
                // fillMaxWidth lets TextAlign.Center center the text across the column. Without
                // it, the Text would wrap its content and the alignment would have no visible
                // effect.
                Text(
                    text = "Estos ajustes son de este celular",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            bottom = 4.dp
                        ),
                    color = Diseno.sobreNavy,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        } as @Composable ColumnScope.() -> Unit
}
