package com.obberix.app.ui

import com.obberix.app.viewmodel.MainViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/** Referencia a [MainViewModel.ponerCorreoAsis] usada por CorreoC4c. */
internal class CorreoPonerCorreoRef(vm: MainViewModel) :
    FunctionReferenceImpl(1, vm, MainViewModel::class.java, "ponerCorreoAsis", "ponerCorreoAsis(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    private val target = vm
    /**
     * Passes the string unchanged to the stored view model; the arity 1 given to the superclass
     * matches this single parameter.
     */
    override fun invoke(correo: String) = target.ponerCorreoAsis(correo)
}
