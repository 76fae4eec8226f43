package com.obberix.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.obberix.app.viewmodel.MainViewModel

/**
 * Column content holding the values it needs so the body can run later inside a ColumnScope.
 */
class ContenidoCodigoA8(
    private val codigo: String,
    private val estado: MutableState<*>,
    private val viewModel: MainViewModel,
    private val estadoSecundario: MutableState<*>,
    private val accion: () -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * The composer and the changed bitmask must be passed on exactly as received, or Compose's
     * skipping and recomposition tracking go wrong.
     */
    override operator fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        codigoA8Lambda394(codigo, estado, viewModel, estadoSecundario, accion, columnScope, composer, changed)
    }
}
