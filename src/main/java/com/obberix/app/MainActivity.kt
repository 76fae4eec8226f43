package com.obberix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.obberix.app.ui.AnimacionEntrada
import com.obberix.app.ui.theme.ObbeRixTheme
import com.obberix.app.viewmodel.MainViewModel

/**
 * La actividad de la app: crea el [MainViewModel] (con la fábrica por defecto, que arranca sus
 * cargas) y muestra la animación de entrada.
 */
class MainActivity : ComponentActivity() {

    val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // El view model se crea ya, no la primera vez que una pantalla lo lea.
        viewModel
        setContent {
            ObbeRixTheme {
                AnimacionEntrada(desdeMoneda = false) {}
            }
        }
    }
}
